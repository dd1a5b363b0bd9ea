/*
 * An image view that, while its parent card is not revealed, draws only a disc filled with its
 * bitmap instead of the whole image. setImageDrawable builds a BitmapShader for bitmap drawables,
 * and updateShaderMatrix scales it to this view again on each layout. setRevealMaskRadiusPercent
 * sets the disc size, and onDraw places the disc by undoing the card's own transform.
 */
package app.board;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.galvaro.views.CardView;

public class RevealMaskImageView extends BaseImageView {
    public CardView card;
    public BitmapShader revealShader;
    public float revealRadius = 0;

    public final Paint maskPaint = new Paint();
    public final float[] imagePoints = { 0, 0 };
    public final float[] cardPoints = { 0, 0 };

    public final float[] mappedPoints = { 0, 0 };
    public final Matrix cardMatrix = new Matrix();

    public RevealMaskImageView(Context ctx) {
        super(ctx);
        maskPaint.setAntiAlias(true);
    }

    public void updateShaderMatrix(Drawable drawable) {
        Matrix imageMatrix = new Matrix();
        revealShader.getLocalMatrix(imageMatrix);
        // setScale replaces the matrix just read, leaving only the bitmap-to-view scale: a 200 px
        // wide bitmap in a 400 px wide view gives 2. Before layout the size is 0, so onLayout
        // redoes it.
        imageMatrix.setScale(getWidth() / (float)drawable.getIntrinsicWidth(),
                getHeight() / (float)drawable.getIntrinsicHeight());
        revealShader.setLocalMatrix(imageMatrix);
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (card == null && getParent() instanceof CardView) {
            card = (CardView)getParent();
        }

        if (revealShader != null && card != null && !card.revealed) {
            // Use the top left of the image for our coordinate manipulations.
            cardPoints[0] = imagePoints[0] + revealRadius / 2;
            cardPoints[1] = imagePoints[1] + revealRadius / 2;

            card.getMatrix().invert(cardMatrix);
            cardMatrix.mapPoints(mappedPoints, cardPoints);

            canvas.drawCircle(mappedPoints[0], mappedPoints[1], revealRadius, maskPaint);
        } else {
            super.onDraw(canvas);
        }

    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (revealShader != null && getDrawable() != null) {
            updateShaderMatrix(getDrawable());
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            revealShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            updateShaderMatrix(drawable);
            maskPaint.setShader(revealShader);
        } else {
            revealShader = null;
        }
    }

    // radius is given as a fraction of this view's height
    public void setRevealMaskRadiusPercent(float radius) {
        // For example, 0.5 on a 200 px tall view gives 130 px; before layout the height, and so
        // the radius, is 0.
        revealRadius = radius * getHeight() * 1.30f;
        invalidate();
    }
}
