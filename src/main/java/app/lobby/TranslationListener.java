/*
 * Slides the seating button vertically by value × seatingOffset. For example, 0.5 with an offset
 * of 200 moves it 100 pixels.
 */
package app.lobby;

import android.widget.ImageView;

import observable.ValueObserver;

public class TranslationListener implements ValueObserver<Float> {
    public final PlayerFragment table;

    public TranslationListener(PlayerFragment table) {
        this.table = table;
    }

    @Override
    public void onChanged(Float v) {
        final float translation = v;
        ImageView i = table.seatingUiButton;
        // Skipped while the button does not exist.
        if (i != null) {
            i.setTranslationY(translation * table.seatingOffset);
        }
    }
}
