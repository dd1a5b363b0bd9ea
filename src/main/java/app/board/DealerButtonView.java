/*
 * A square dealer button made of two stacked images that both fill the view. The base image is
 * always shown, and the indicator on top is shown only while its inflated spin animation runs.
 * setSpin starts or cancels the spin and shows or hides the indicator with it.
 */
package app.board;

import android.animation.AnimatorInflater;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.galvaro.R;

/**
 * The dealer button: a base image with an indicator on top that can be spun.
 */
public class DealerButtonView extends ViewGroup {
    public ObjectAnimator spinAnimator;
    public ImageView baseImage, indicatorImage;

    public DealerButtonView(Context ctx) {
        super(ctx, null, 0);

        baseImage = new ImageView(ctx);
        baseImage.setImageResource(R.drawable.dealer_button);
        addView(baseImage);

        // Added after the base image, so it draws above it.
        indicatorImage = new ImageView(ctx);
        indicatorImage.setImageResource(R.drawable.dealer_button_indicator);
        indicatorImage.setVisibility(View.INVISIBLE);
        addView(indicatorImage);

        // The resource must inflate to an ObjectAnimator or the cast throws; targeting the
        // indicator makes only the top image spin.
        spinAnimator = (ObjectAnimator) AnimatorInflater.loadAnimator(ctx, R.animator.object_spinner);
        spinAnimator.setTarget(indicatorImage);
    }


    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = r - l;
        int h = b - t;
        baseImage.layout(0, 0, w, h);
        indicatorImage.layout(0, 0, w, h);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float width = MeasureSpec.getSize(widthMeasureSpec);
        float height = MeasureSpec.getSize(heightMeasureSpec);
        final float DEALER_BUTTON_WIDTH_PERCENTAGE = 0.11f;
        // The side is 11% of the larger spec size whatever the spec mode; for example, 1920 by
        // 1080 gives 211 px. Children are not measured here.
        int size = (int)(Math.max(height, width) *  DEALER_BUTTON_WIDTH_PERCENTAGE);
        setMeasuredDimension(size, size);
    }

    public void setSpin(boolean enable) {
        if (enable) {
            spinAnimator.start();
            indicatorImage.setVisibility(View.VISIBLE);
        } else {
            spinAnimator.cancel();
            indicatorImage.setVisibility(View.INVISIBLE);
        }
    }
}
