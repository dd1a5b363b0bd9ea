/*
 * Places five card views inside this view, in one overlapping row in landscape or three over two
 * in portrait, all around the view's centre. onLayout puts each card at the point computeSlot
 * returns. When the recorded orientation differs from the current configuration, onLayout first
 * animates the cards from their other-orientation slots with a quarter turn. Each layout then
 * rebuilds dealAnimator, which runs two phases in sequence. The first stacks the cards toward slot
 * 0 and slides them off to the left, and the second brings them back to their slots. onLayout
 * overwrites the orientation field at its end, so a later layout in the same orientation does not
 * rotate again.
 */
package app.board;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.PointF;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;

import app.ui.SoundPlayer;
import app.ui.ViewUtils;
import com.galvaro.views.CardView;

public class CardRowView extends ViewGroup {

    /**
     * The count of five is fixed: computeSlot and the deal keyframes address slots 0 to 4
     * directly.
     */
    public final CardView[] cardViews = new CardView[5];
    public String[] cardCodes;
    public AnimatorSet dealAnimator;
    /**
     * Starts at -1, and the edit-mode preview sets it to 0; the methods shown here only store and
     * return it.
     */
    public int state = -1;
    /**
     * Orientation of the last layout. The int default 0 equals
     * Configuration.ORIENTATION_UNDEFINED, so the first layout never plays the rotation.
     */
    public int orientation;
    /**
     * Null in edit mode.
     */
    public final SoundPlayer sounds;

    /**
     * Returns the field itself rather than a copy.
     */
    public CardView[] getCardViews() {
        return cardViews;
    }

    public CardRowView(Context ctx) {
        super(ctx, null, 0);

        // Cards start invisible; within this class only the edit-mode preview below makes them
        // visible.
        for (int i = 0; i < cardViews.length; ++i) {
            CardView cv = new CardView(ctx, null);
            cardViews[i] = cv;
            cv.setVisibility(View.INVISIBLE);
            addView(cv);
        }

        // Outside edit mode the shared SoundPlayer comes from the app's assets; edit mode gets
        // sample cards and no player.
        if (!isInEditMode()) {
            sounds = SoundPlayer.getInstance(ctx.getAssets());
        } else {
            sounds = null;
            cardCodes = new String[] {
                    "SA", "SK", "SQ", "SJ", "S10"
            };
            state = 0;
            // dealAnimator is still null while the constructor runs, because onLayout is what
            // builds it, so the preview cards are shown directly.
            if (dealAnimator == null) {
                for (int i = 0; i < cardViews.length; ++i) {
                    CardView cv = cardViews[i];
                    cv.showCard(cardCodes[i], false, false);
                    cv.setVisibility(View.VISIBLE);
                    // i + 1 <= 0 is false for every index 0 to 4, so each preview card is passed
                    // false.
                    cv.setIsRevealed(i + 1 <= 0);
                }
            } else {
                dealAnimator.start();
            }

        }
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public int getState() {
        return state;
    }

    public void setState(int s) {
        state = s;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        // The view takes the full spec sizes whatever the spec mode, so under an AT_MOST spec it
        // fills all the space offered.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    /**
     * Determine the centre point of the card slot {@code i}. With {@code rotate} set, the slot is
     * computed for the other orientation and returned with x and y swapped.
     */
    public final Point computeSlot(int i, boolean rotate) {
        int currentOrientation = getResources().getConfiguration().orientation;
        float width = getMeasuredWidth();
        float height = getMeasuredHeight();

        final float CARD_ROW_WIDTH_FACTOR = 2.0f;

        // Every slot is sized from card 0's measured size, so cw and ch are 0 until the cards have
        // been measured.
        CardView cv = cardViews[0];
        int cw = cv.getMeasuredWidth();
        int ch = cv.getMeasuredHeight();

        // A factor of 2 puts the centre at the view's midpoint; with rotate, width and height are
        // swapped so the slot is found in the other orientation's frame.
        PointF center = rotate ? new PointF(height / CARD_ROW_WIDTH_FACTOR, width / CARD_ROW_WIDTH_FACTOR) :
                new PointF(width / CARD_ROW_WIDTH_FACTOR, height / CARD_ROW_WIDTH_FACTOR);

        float x;
        float y;
        if (rotate) {
            // Reverse the currentOrientation for the cards
            currentOrientation = (currentOrientation == Configuration.ORIENTATION_PORTRAIT ?
                                  Configuration.ORIENTATION_LANDSCAPE :
                                  Configuration.ORIENTATION_PORTRAIT);
        }

        if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Layout horizontally in a single row
            float extra = cw * 0.05f;
            // Example with cw = 100: extra = 5 and midX = center.x + 15, giving x offsets of -175,
            // -105, -35, +70 and +175 for slots 0 to 4. Slots 0 to 2 are 70 apart and overlap by
            // 30, while slots 2, 3 and 4 are 105 apart with a 5 px gap.
            float midX = center.x + extra * 3f;
            // cw / 2 is integer division, so an odd card width rounds down by half a pixel.
            if (i < 2) {
                // First two, overlapping
                x = midX
                        - cw / 2
                        - (2 - i) * cw * 0.7f;
            } else {
                // Last three, side by side with a small gap
                x = midX
                        + extra * (i - 2)
                        + cw * (i - 2.5f);
            }
            y = center.y;
        } else {
            // Two rows in portrait: three cards above, two below
            float yOffset = 1.12f * ch * (i < 3 ? -0.5f : 0.5f);
            // The branch follows the sign of yOffset, not i, so with a card height of 0 all five
            // slots take the top-row formula.
            if (yOffset > 0) {
                x = center.x + (i - 3.5f) * 1.05f * cw;
            } else {
                x = center.x + (i - 1) * 1.05f * cw;
            }
            y = center.y + yOffset;
        }
        // The int casts truncate toward zero; with rotate, x and y are swapped back into this
        // view's current axes.
        return rotate ?
                new Point((int) y, (int) x) :
                new Point((int) x, (int) y);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {

        int orientation = getResources().getConfiguration().orientation;
        // Rotation plays only when an orientation was recorded and it differs from the current
        // configuration.
        boolean rotate = this.orientation != Configuration.ORIENTATION_UNDEFINED &&
                    this.orientation != orientation;

        for (int i = 0; i < cardViews.length; ++i) {
            // Cards are always laid out at their current-orientation slot; the rotation below only
            // adds translation and rotation on top of that.
            Point p = computeSlot(i, false);
            // We work in view centres, but the layout wants view lefts / tops.
            ViewUtils.centerView(cardViews[i], p.x, p.y);
        }

        if (rotate) {
            Animator[] rotateAnimators = new Animator[cardViews.length];
            for (int i = 0; i < cardViews.length; ++i) {
                Point p = computeSlot(i, true);
                CardView cv = cardViews[i];
                Animator objectAnimator = rotateAnimators[i] = new ObjectAnimator();
                objectAnimator.setTarget(cv);
                // The translation is the offset from the card's centre to its other-orientation
                // slot, and the animation brings it back to 0.
                float startX = p.x - cv.getCenterX();
                float startY = p.y - cv.getCenterY();
                float endX = 0;
                float endY = 0;
                float startRotation = cv.getRotation();
                // Setting the start pose now keeps the cards from showing their final pose during
                // the 500 ms start delay.
                cv.setTranslationX(startX);
                cv.setTranslationY(startY);
                // The rotation is relative to the card's current rotation, so each card ends at
                // the angle it had before.
                cv.setRotation(startRotation - 90);
                ((ObjectAnimator) objectAnimator).setValues(
                        PropertyValuesHolder.ofFloat("translationX", startX, endX),
                        PropertyValuesHolder.ofFloat("translationY", startY, endY),
                        PropertyValuesHolder.ofFloat("rotation", startRotation - 90, startRotation)
                );
            }

            AnimatorSet rotateAnimatorSet = new AnimatorSet();
            rotateAnimatorSet.playTogether(rotateAnimators);
            // The cards turn together over 1500 ms after a 500 ms delay; this set starts at once,
            // while dealAnimator is only built.
            rotateAnimatorSet.setDuration(1500);
            rotateAnimatorSet.setStartDelay(500);
            rotateAnimatorSet.start();
        }

        Animator[] animators = new ObjectAnimator[5];

        // Off-screen position to the left, and the resting position of each card
        float c1L = -cardViews[0].getWidth() - 50;
        // getX() minus translationX is the laid-out left, so the rotation translations just set do
        // not leak into the deal positions.
        float c1S0 = cardViews[0].getX() - cardViews[0].getTranslationX();
        float c1S1 = cardViews[1].getX() - cardViews[1].getTranslationX();
        float c1S2 = cardViews[2].getX() - cardViews[2].getTranslationX();
        float c1S3 = cardViews[3].getX() - cardViews[3].getTranslationX();
        float c1S4 = cardViews[4].getX() - cardViews[4].getTranslationX();

        float c1Y0 = cardViews[0].getY() - cardViews[0].getTranslationY();
        float c1Y1 = cardViews[1].getY() - cardViews[1].getTranslationY();
        float c1Y2 = cardViews[2].getY() - cardViews[2].getTranslationY();
        float c1Y3 = cardViews[3].getY() - cardViews[3].getTranslationY();
        float c1Y4 = cardViews[4].getY() - cardViews[4].getTranslationY();

        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        // Each value list below has six entries, which ObjectAnimator spaces evenly, so keyframe k
        // falls at fraction k/5 of the phase.
        for (int i = 0; i < 5; ++i) {
            animators[i] = new ObjectAnimator();
            animators[i].setTarget(cardViews[i]);
        }

        ((ObjectAnimator)animators[0]).setValues(
                PropertyValuesHolder.ofFloat("x", c1S0, c1S0, c1S0, c1S0, c1S0, c1L),
                PropertyValuesHolder.ofFloat("y", c1Y0, c1Y0, c1Y0, c1Y0, c1Y0, c1Y0)
        );

        ((ObjectAnimator)animators[1]).setValues(
                PropertyValuesHolder.ofFloat("x", c1S1, c1S1, c1S1, c1S1, c1S0, c1L),
                PropertyValuesHolder.ofFloat("y", c1Y1, c1Y1, c1Y1, c1Y1, c1Y0, c1Y0)
        );

        ((ObjectAnimator)animators[2]).setValues(
                PropertyValuesHolder.ofFloat("x", c1S2, c1S2, c1S2, c1S1, c1S0, c1L),
                PropertyValuesHolder.ofFloat("y", c1Y2, c1Y2, c1Y2, c1Y1, c1Y0, c1Y0)
        );

        // In landscape each card steps one slot left per keyframe, card i starting at keyframe 5 -
        // i, until all five sit on slot 0 and leave to c1L together. In portrait, card 3 first
        // moves onto slot 4, and then both bottom cards follow slot 2, 1 and 0.
        if (landscape) {
            ((ObjectAnimator)animators[3]).setValues(
                    PropertyValuesHolder.ofFloat("x", c1S3, c1S3, c1S2, c1S1, c1S0, c1L),
                    PropertyValuesHolder.ofFloat("y", c1Y3, c1Y3, c1Y2, c1Y1, c1Y0, c1Y0)
                    );

            ((ObjectAnimator)animators[4]).setValues(
                    PropertyValuesHolder.ofFloat("x", c1S4, c1S3, c1S2, c1S1, c1S0, c1L),
                    PropertyValuesHolder.ofFloat("y", c1Y4, c1Y3, c1Y2, c1Y1, c1Y0, c1Y0)
                    );
        } else {
            ((ObjectAnimator)animators[3]).setValues(
                    PropertyValuesHolder.ofFloat("x", c1S3, c1S4, c1S2, c1S1, c1S0, c1L),
                    PropertyValuesHolder.ofFloat("y", c1Y3, c1Y4, c1Y2, c1Y1, c1Y0, c1Y0)
                    );

            ((ObjectAnimator)animators[4]).setValues(
                    PropertyValuesHolder.ofFloat("x", c1S4, c1S4, c1S2, c1S1, c1S0, c1L),
                    PropertyValuesHolder.ofFloat("y", c1Y4, c1Y4, c1Y2, c1Y1, c1Y0, c1Y0)
                    );
        }

        AnimatorSet set1 = new AnimatorSet();
        set1.playTogether(animators);
        // BoardResetListener is attached to the collapse phase only and BoardAddListener to the
        // return phase, each given this view.
        set1.addListener(new BoardResetListener(this));

        // NB play these the other way round!
        for (int i = 0; i < 5; ++i) {
            // New animator objects are needed because set1 keeps the ones it was given;
            // overwriting the array slots leaves set1 unchanged.
            animators[i] = new ObjectAnimator();
            animators[i].setTarget(cardViews[i]);
        }

        ((ObjectAnimator)animators[0]).setValues(
                PropertyValuesHolder.ofFloat("x", c1L, c1S0, c1S0, c1S0, c1S0, c1S0),
                PropertyValuesHolder.ofFloat("y", c1Y0, c1Y0, c1Y0, c1Y0, c1Y0, c1Y0)
        );

        ((ObjectAnimator)animators[1]).setValues(
                PropertyValuesHolder.ofFloat("x", c1L, c1S0, c1S1, c1S1, c1S1, c1S1),
                PropertyValuesHolder.ofFloat("y", c1Y0, c1Y0, c1Y1, c1Y1, c1Y1, c1Y1)
        );

        ((ObjectAnimator)animators[2]).setValues(
                PropertyValuesHolder.ofFloat("x", c1L, c1S0, c1S1, c1S2, c1S2, c1S2),
                PropertyValuesHolder.ofFloat("y", c1Y0, c1Y0, c1Y1, c1Y2, c1Y2, c1Y2)
        );

        // Every card enters from c1L on slot 0's row, and in landscape card i stops at its slot at
        // keyframe i + 1. In portrait, card 3 passes slot 4 and settles on slot 3 only at the last
        // keyframe.
        if (landscape) {
            ((ObjectAnimator)animators[3]).setValues(
                    PropertyValuesHolder.ofFloat("x",  c1L, c1S0, c1S1, c1S2, c1S3, c1S3),
                    PropertyValuesHolder.ofFloat("y",  c1Y0, c1Y0, c1Y1, c1Y2, c1Y3, c1Y3)
            );

            ((ObjectAnimator)animators[4]).setValues(
                    PropertyValuesHolder.ofFloat("x",  c1L, c1S0, c1S1, c1S2, c1S3, c1S4),
                    PropertyValuesHolder.ofFloat("y",  c1Y0, c1Y0, c1Y1, c1Y2, c1Y3, c1Y4)
            );
        }  else {
            ((ObjectAnimator)animators[3]).setValues(
                    PropertyValuesHolder.ofFloat("x", c1L, c1S0, c1S1, c1S2, c1S4, c1S3),
                    PropertyValuesHolder.ofFloat("y", c1Y0, c1Y0, c1Y1, c1Y2, c1Y4, c1Y3)
            );

            ((ObjectAnimator)animators[4]).setValues(
                    PropertyValuesHolder.ofFloat("x", c1L, c1S0, c1S1, c1S2, c1S4, c1S4),
                    PropertyValuesHolder.ofFloat("y", c1Y0, c1Y0, c1Y1, c1Y2, c1Y4, c1Y4)
            );
        }

        AnimatorSet set2 = new AnimatorSet();
        set2.playTogether(animators);
        set2.addListener(new BoardAddListener(this));

        // Each layout replaces any earlier dealAnimator; nothing here starts it.
        dealAnimator = new AnimatorSet();
        dealAnimator.playSequentially(set1, set2);
        // setDuration and setInterpolator apply to each child, so each of the two sequential
        // phases takes 700 ms, about 1.4 s in all.
        dealAnimator.setDuration(700);
        dealAnimator.setInterpolator(new AccelerateDecelerateInterpolator());

        // The next layout compares against this value, which is what limits the rotation to a real
        // orientation change.
        this.orientation = orientation;
    }
}
