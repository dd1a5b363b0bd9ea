/*
 * A click listener that switches the table's statusText between VISIBLE and GONE, so the hidden
 * label also gives up its layout space.
 */
package app.board;

import android.view.View;
import android.widget.TextView;

import com.galvaro.views.TableView;

public class TableLabelToggleListener implements View.OnClickListener {
    public final TableView table;

    public TableLabelToggleListener(TableView tableView) {
        table = tableView;
    }

    @Override
    public void onClick(View view) {
        TextView statusText = table.statusText;
        statusText.setVisibility(
                statusText.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }
}
