/*
 * Draws a playing card as stacked layers: a full-size shadow, a normal back, an alternate back for
 * highlighted cards, and a face image whose reveal-mask radius decides how much of the face shows.
 * showCard picks the face drawable by resource name and re-masks it. setIsRevealed opens or closes
 * the mask. setIsWinner drives a spring whose listener follows win progress. onMeasure sizes the
 * card from display metrics and computes cardInset, which onLayout then uses to inset the card
 * layers inside the shadow.
 */
package com.galvaro.views;

import observable.Observable;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.galvaro.R;

import java.util.Locale;

import app.board.BaseImageView;
import app.board.CardProgressListener;
import app.board.RevealMaskImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringSystem;

public class CardView extends ViewGroup
{
    /**
     * In the app these are the metrics of the default display; in the layout editor they come from
     * the context's resources. All sizing in onMeasure derives from them.
     */
    public final DisplayMetrics displayMetrics;

    public String card = null;
    /**
     * Half the difference between the shadow and back drawable heights, in drawable pixels; it is
     * the shadow's margin around the card.
     */
    public int verticalInset;
    /**
     * verticalInset scaled to the measured card height; it is written in onMeasure and read in
     * onLayout.
     */
    public int cardInset;

    public ImageView shadowView;
    public ImageView backView;
    public ImageView alternateBackView;
    public RevealMaskImageView maskedCardView;

    public boolean revealed = false;

    public Observable<Float> getWinningPercentage()
    {
        return winningPercentage;
    }

    public Observable<Float> winningPercentage = Observable.of(0.f);

    public CardView(Context context, AttributeSet attrs)
    {
        super(context, attrs, 0);

        // Lets child layers draw outside their own laid-out bounds instead of being cut off.
        setClipChildren(false);

        shadowView = new ImageView(context);
        shadowView.setImageDrawable(getResources().getDrawable(R.drawable.card_shadow));
        // Children draw in the order they are added, so the shadow sits at the bottom and the
        // masked face ends up on top of both backs.
        addView(shadowView);

        backView = new BaseImageView(context);
        alternateBackView = new BaseImageView(context);

        addView(backView);
        addView(alternateBackView);

        maskedCardView = new RevealMaskImageView(context);
        addView(maskedCardView);

        backView.setImageDrawable(getResources().getDrawable(R.drawable.card_back));
        alternateBackView.setImageDrawable(getResources().getDrawable(R.drawable.card_back_alternative));
        // A freshly built card starts with its face fully masked.
        setIsRevealed(false);

        if (isInEditMode())
        {
            displayMetrics = context.getResources().getDisplayMetrics();
            setAlpha(0.2f);
        }
        else
        {
            displayMetrics = new DisplayMetrics();
            ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);
        }

        // For example, a 300-pixel shadow and a 280-pixel back give 10. Both drawables must
        // already be set when this runs.
        verticalInset = (shadowView.getDrawable().getIntrinsicHeight() - backView.getDrawable().getIntrinsicHeight()) / 2;
        winAnimator.addListener(new CardProgressListener(this));
    }

    public void showCard(String card, boolean highlighted, boolean fourColor)
    {
        this.card = card;

        Resources resources = getResources();
        Context context = getContext();

        int pips = 0;

        // The four-color prefix is used only when fourColor is on and the card's second character
        // is 'c' or 'd'.
        if (fourColor && card != null && card.length() > 1 && (card.charAt(1) == 'c' || card.charAt(1) == 'd'))
        {
            pips++;
        }

        // The resource name is the prefix plus the lowercased card: "As" gives card_as, and "Kd"
        // with four-color gives fourcolor_card_kd. card must be non-null here. An unknown name
        // yields id 0, and getDrawable then throws.
        int resId = context.getResources().getIdentifier((pips != 0 ? "fourcolor_card_" : "card_") + card.toLowerCase(Locale.ENGLISH), "drawable", context.getPackageName());
        maskedCardView.setImageDrawable(resources.getDrawable(resId));
        alternateBackView.setVisibility(highlighted ? View.VISIBLE : View.GONE);
        // Showing a new card always hides its face again.
        setIsRevealed(false);
    }

    public String getCard() { return card; }

    /**
     * getX includes translation, so these centers match what setCenterX and setCenterY place.
     */
    public float getCenterX() { return getX() + getWidth() / 2; }

    public float getCenterY() { return getY() + getHeight() / 2; }

    public RevealMaskImageView getMaskedCardImageView() { return maskedCardView; }

    public int getMaximumAvailableHeight()
    {
        int actionBarHeight = isInEditMode() ? 0 : ((AppCompatActivity)getContext()).getSupportActionBar().getHeight();
        int statusBarHeight = getStatusBarHeight();
        // For example, 1920 - 2*10 - 150 bar - 60 status - 20 = 1670. Outside the editor, the
        // context must be an AppCompatActivity.
        return displayMetrics.heightPixels - verticalInset * 2 - actionBarHeight - statusBarHeight - 20;
    }

    /**
     * The face counts as shown whenever the masked view is visible, whatever its mask radius.
     */
    public boolean getShowsFace()
    {
        return maskedCardView.getVisibility() == View.VISIBLE;
    }

    public int getStatusBarHeight()
    {
        if (isInEditMode())
            return 0;

        int result = 0;

        // Reads the platform's status_bar_height dimension; the height stays 0 when that resource
        // is not found.
        int resId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resId > 0)
        {
            result = getResources().getDimensionPixelSize(resId);
        }

        return result;
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        // Children are laid out again only when the bounds change (or in the editor), using the
        // cardInset set by the preceding measure.
        if (changed || isInEditMode())
        {
            int newWidth = right - left;
            int newHeight = bottom - top;

            shadowView.layout(0, 0, newWidth, newHeight);
            // The face and both backs share one rectangle, inset by cardInset inside the shadow.
            maskedCardView.layout(cardInset, cardInset, newWidth - cardInset, newHeight - cardInset);
            backView.layout(cardInset, cardInset, newWidth - cardInset, newHeight - cardInset);
            alternateBackView.layout(cardInset, cardInset, newWidth - cardInset, newHeight - cardInset);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int maxWidth = displayMetrics.widthPixels - verticalInset * 2;
        // The ideal height is a fixed multiple of vertical dpi, capped by the available height.
        // The minimum height only floors maxHeight, so the final height can still fall below it
        // when idealHeight is smaller.
        int idealHeight = Math.min((int)(displayMetrics.ydpi * 2.6993865030674846), getMaximumAvailableHeight());
        int minHeight = (int)(displayMetrics.ydpi * 2.3435582822085887);
        int maxHeight = Math.max((int)((double)backView.getDrawable().getIntrinsicHeight() / backView.getDrawable().getIntrinsicWidth() * (maxWidth * 0.9)), minHeight);

        int height = Math.min(maxHeight, idealHeight);
        // Example: a 200x280 back, maxWidth 1000 and idealHeight 1200 give maxHeight 1260, height
        // 1200 and width 857. With verticalInset 10, cardInset is 42.
        int width = (int)((double)backView.getDrawable().getIntrinsicWidth() / backView.getDrawable().getIntrinsicHeight() * (double)height);

        cardInset = (int)((double)height / backView.getDrawable().getIntrinsicHeight() * (double)verticalInset);

        // The incoming measure specs are not consulted. Each side grows by cardInset to make room
        // for the shadow margin.
        setMeasuredDimension(MeasureSpec.makeMeasureSpec(width + cardInset * 2, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height + cardInset * 2, MeasureSpec.EXACTLY));
    }

    public void setCenterX(float x) { setX(x - getWidth() / 2); }

    public void setCenterY(float y) { setY(y - getHeight() / 2); }

    public void setIsRevealed(boolean isRevealed)
    {
        revealed = isRevealed;

        // A radius of 1 shows the whole face; 0 shows none of it.
        if (isRevealed)
            maskedCardView.setRevealMaskRadiusPercent(1.f);
        else
            maskedCardView.setRevealMaskRadiusPercent(0.f);
    }

    /**
     * A spring from its own SpringSystem. The listener attached in the constructor follows it
     * toward 1 for a winner and 0 otherwise.
     */
    public final Spring winAnimator = SpringSystem.create().createSpring();

    public void setIsWinner(boolean isWinner)
    {
        // The spring animates toward the end value instead of jumping to it.
        winAnimator.setEndValue(isWinner ? 1.0 : 0.0);
    }


}
