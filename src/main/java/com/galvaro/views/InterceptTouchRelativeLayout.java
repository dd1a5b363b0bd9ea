/*
 * A RelativeLayout that lets an outside listener claim touch gestures before the children see
 * them. The listener set via setOnInterceptTouchListener is asked first, and a true answer makes
 * this layout take the gesture. In the layout editor only, measuring and laying out also place the
 * children with ids card1 and card2 so that previews show them.
 */
package com.galvaro.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.galvaro.R;

public class InterceptTouchRelativeLayout extends RelativeLayout
{
    public View.OnTouchListener touchListener;

    public InterceptTouchRelativeLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent ev)
    {
        // When the listener returns true, this layout intercepts the gesture and later events go
        // to its onTouchEvent; otherwise default interception applies.
        if (touchListener != null && touchListener.onTouch(this, ev))
            return true;

        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b)
    {
        super.onLayout(changed, l, t, r, b);

        // Runs only in the editor, after normal RelativeLayout placement, and overrides the
        // positions of card1 and card2.
        if (isInEditMode() && isInEditMode())
        {
            CardView card1 = (CardView)findViewById(R.id.card1);
            CardView card2 = (CardView)findViewById(R.id.card2);

            int screenWidth = getWidth();
            int screenHeight = getHeight();

            float cardWidth = card1.getWidth();
            float cardHeight = card1.getHeight();

            float marginWFactor = 1.f / 20.f;

            float bridgeHeight = screenHeight * -.5f * 1.5f;
            // Example: a 1000x1600 layout with 200x300 cards puts card1's center at 490, 1433 and
            // card2's at 510, 1438. The two cards overlap, offset by a tenth of a card width and 5
            // pixels.
            float card1y = screenHeight - cardHeight / 1.8f - bridgeHeight * .0f;
            float card1x = screenWidth / 2.f - marginWFactor * cardWidth;
            card1.layout((int)(card1x - cardWidth * .5f), (int)(card1y - cardHeight * .5f), (int)(card1x + cardWidth * .5f), (int)(card1y + cardHeight * .5f));

            float card2y = screenHeight - cardHeight / 1.8f - bridgeHeight * .0f + 5.f;
            float card2x = screenWidth / 2.f + marginWFactor * cardWidth;
            card2.layout((int)(card2x - cardWidth * .5f), (int)(card2y - cardHeight * .5f), (int)(card2x + cardWidth * .5f), (int)(card2y + cardHeight * .5f));
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (isInEditMode())
        {
            CardView card1 = (CardView)findViewById(R.id.card1);
            CardView card2 = (CardView)findViewById(R.id.card2);

            // In the editor both cards are measured with this layout's own specs.
            card1.measure(widthMeasureSpec, heightMeasureSpec);
            card2.measure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event)
    {
        return super.onTouchEvent(event);
    }

    public void setOnInterceptTouchListener(View.OnTouchListener onInterceptTouchListener)
    {
        this.touchListener = onInterceptTouchListener;
    }
}
