/*
 * Shares one main-thread event dispatcher and offers helpers to build a float property animator
 * and to centre a measured view on a point.
 */
package app.ui;

import android.animation.ObjectAnimator;
import android.view.View;

public class ViewUtils {
    public static final MainThreadDispatcher dispatcher = new MainThreadDispatcher();

    public static ObjectAnimator createPropertyAnimator(Object target, String property, float destValue, int duration) {
        ObjectAnimator animator = new ObjectAnimator();
        animator.setPropertyName(property);
        animator.setFloatValues(new float[]{destValue});
        animator.setDuration(duration);
        animator.setTarget(target);
        // Reads the target's current value as the start, so the animation runs from there to
        // destValue.
        animator.setupStartValues();
        return animator;
    }

    public static void centerView(View view, int x, int y) {
        // Halves round down, so an odd size loses a pixel: width 101 centred at x 50 is laid out
        // from 0 to 100.
        int w2 = view.getMeasuredWidth() / 2;
        int h2 = view.getMeasuredHeight() / 2;
        view.layout(x - w2, y - h2, x + w2, y + h2);
    }
}
