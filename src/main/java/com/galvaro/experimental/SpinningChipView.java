/*
 * Stacks two copies of the connecting-chip image at the full size of the view: a still one that is
 * shown and a hidden one that spinAnimator rotates through a full turn every 500 ms, forever, with
 * a linear interpolator so the speed stays even. Nothing here starts the animator or swaps which
 * copy is visible.
 */
package com.galvaro.experimental;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.galvaro.R;

public class SpinningChipView extends ViewGroup {

    public ImageView staticChip;
    public ObjectAnimator spinAnimator;
    public ImageView spinningChip;

    public SpinningChipView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);

        staticChip = new ImageView(context);
        staticChip.setImageResource(R.drawable.welcome_button_connecting);
        addView(staticChip);

        spinningChip = new ImageView(context);
        spinningChip.setImageResource(R.drawable.welcome_button_connecting);
        spinningChip.setVisibility(View.INVISIBLE);
        addView(spinningChip);

        spinAnimator = new ObjectAnimator();
        spinAnimator.setTarget(spinningChip);
        // The "rotation" property is driven through the view's setRotation, from 0 to 360 degrees.
        spinAnimator.setValues(PropertyValuesHolder.ofFloat("rotation", 0, 360));
        spinAnimator.setInterpolator(new LinearInterpolator());
        spinAnimator.setDuration(500L);
        spinAnimator.setRepeatCount(ValueAnimator.INFINITE);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        // onLayout's bounds are in the parent's coordinates, so r - l and b - t give this view's
        // width and height, and both children fill it from 0,0.
        staticChip.layout(0, 0, r - l, b - t);
        spinningChip.layout(0, 0, r - l, b - t);
    }
}
