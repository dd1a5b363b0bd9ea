/*
 * An ImageView created from a context alone, passing null attributes and default style 0.
 */
package app.board;

import android.content.Context;
import android.widget.ImageView;

public class BaseImageView extends ImageView {
    public BaseImageView(Context ctx) {
        super(ctx, null, 0);
    }
}
