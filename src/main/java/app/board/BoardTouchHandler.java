package app.board;

import static android.animation.PropertyValuesHolder.ofFloat;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import app.ui.AnimatorGroup;
import app.ui.SequentialAnimator;
import app.ui.SoundPlayer;

import com.galvaro.views.CardView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Handles touch-based card dealing on the board.
 * The user swipes across the board to reveal the flop, the turn and the river.
 */
public class BoardTouchHandler implements View.OnTouchListener {
    /**
     * Animations for one gesture. The timeline is scrubbed by drag progress, and playback runs
     * once progress passes 1. Each accepted touch-down replaces it.
     */
    public class DragSession {
        // Animations scrubbed by the drag that reveals a card.
        public SequentialAnimator timeline;
        // Animations played once the drag has gone its full length.
        public AnimatorSet playback;

        public DragSession(SequentialAnimator timeline, AnimatorSet playback, FlopRevealListener dragListener) {
            this.timeline = timeline;
            this.playback = playback;
        }
    }

    // Direction variable value indicating the direction of an initial drag.
    private static final int DIRECTION_RIGHT = 1;
    private static final int DIRECTION_LEFT = -1;
    private static final int DIRECTION_UNSET = 0;

    // Threshold before a determining gesture can be applied as a drag action.
    private static final float DRAG_THRESHOLD = 30;

    public final SoundPlayer sounds;
    public final CardRowView board;
    public final DealerButtonView dragView;
    /**
     * Null outside a gesture and after a drag completes or is released; moves are ignored while it
     * is null.
     */
    public DragSession drag;
    public float downX;
    /**
     * Latched on the first non-zero move and 0 until then.
     */
    public int direction;

    /**
     * Pixels of drag in the latched direction that equal progress 1.
     */
    public float dragScale;

    public BoardTouchHandler(Context context, CardRowView board, DealerButtonView dragView) {
        this.board = board;
        this.dragView = dragView;
        // Don't use cues in edit mode.
        this.sounds = (!board.isInEditMode()) ? SoundPlayer.getInstance(context.getAssets()) : null;
    }

    /**
     * Animates the card reveal of the Turn or River card.
     * @param to the 1-based position of the card being revealed.
     * @param isInRange whether the dealer button overlaps the card and has to be lifted out of the way.
     * @return a structure containing the normal sequence of animations.
     */
    public final DragSession buildTurnAnimation(final int to, boolean isInRange) {
        // Build an "enter" animation for the revealed card.
        ArrayList<Animator> enterSet = new ArrayList<Animator>();
        // Exit steps go in with addFirst, so playback undoes the enter steps in reverse order, and
        // lift steps added earlier run last.
        LinkedList<Animator> exitSet = new LinkedList<Animator>();
        final LinearInterpolator linear = new LinearInterpolator();
        final AccelerateInterpolator accelerate = new AccelerateInterpolator();

        if (isInRange) {
            // If the dealer button is positioned over the board, lift it out of the way.
            addLiftAnimators(enterSet, exitSet, 3);
        }
        // to is 1-based: 4 picks index 3 and 5 picks index 4.
        final CardView card = board.getCardViews()[to - 1];
        int duration = 200;
        // Enter steps last 200 ms and are scrubbed; exit steps last 300 ms and play on their own.
        int pauseDuration = 300;

        // Grow the to-be-dealt frame.
        enterSet.add(createAnimator(card, duration, linear,
                ofFloat("scaleX", 1.0f, 1.1f),
                ofFloat("scaleY", 1.0f, 1.1f)));
        exitSet.addFirst(createAnimator(card, pauseDuration, linear,
                ofFloat("scaleX", 1.1f, 1.0f),
                ofFloat("scaleY", 1.1f, 1.0f)));

        // Flip the card.
        enterSet.add(createAnimator(card, duration, linear,
                ofFloat("rotationY", 0, 90)));
        // Enter stops at 90 degrees with the card edge-on; the exit resumes from -90, so the turn
        // continues in the same sense and the face change is hidden.
        exitSet.addFirst(createAnimator(card, pauseDuration, accelerate,
                ofFloat("rotationY", -90, 0)));

        AnimatorSet reverseTimeline = new AnimatorSet();
        reverseTimeline.playSequentially(exitSet.toArray(new Animator[exitSet.size()]));

        // Revealing at playback start swaps the face while the card is still edge-on.
        reverseTimeline.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                card.setIsRevealed(true);
                // State becomes 4 or 5, so the next touch-down builds the river drag or none.
                board.setState(to);
                sounds.play("BoardTurnCard");
            }
        });
        SequentialAnimator forwardTimeline = new SequentialAnimator(enterSet);
        return new DragSession(forwardTimeline, reverseTimeline, null);
    }

    /**
     * Adds animations that move the dealer button off the cards and back.
     * @param enterSet the animations scrubbed while dragging.
     * @param exitSet the animations played once the drag is complete.
     * @param to the 1-based position of the card the dealer button is moved away from.
     */
    public final void addLiftAnimators(final List<Animator> enterSet, final List<Animator> exitSet, final int to) {
        final float dealerY = dragView.getY();
        // The width serves as the button's height here and in isCardInRange.
        final int dealerHeight = dragView.getWidth();
        // Only the card's y and height are read.
        final ViewGroup swingView = board.getCardViews()[to - 1];
        final float midY = swingView.getY() + (swingView.getHeight() / 2);
        final float dealerMidY = dealerY + (dealerHeight / 2);

        int duration = 200;
        int pauseDuration = 300;

        // Move the dealer button either above or below the card.
        float revealY;
        // Compares centres. Card y 100 and height 140 give a mid of 170; button y 120 and width 60
        // give 150, so the button moves above, to y 40. Otherwise it would go to 100 + 154 = 254,
        // a tenth of the card height below the card.
        if (dealerMidY < midY) {
            // Shift dealer above board.
            revealY = swingView.getY() - dealerHeight;
        } else {
            // Shift dealer below board.
            revealY = swingView.getY() + (swingView.getHeight() * 1.1f);
        }

        final TimeInterpolator accelerateDecelerate = new AccelerateDecelerateInterpolator();
        // Grow, move and shrink run in that order while scrubbing, 200 ms each.
        enterSet.add(createAnimator(dragView, duration, accelerateDecelerate,
                ofFloat("scaleX", 1.0f, 1.1f),
                ofFloat("scaleY", 1.0f, 1.1f)));
        enterSet.add(createAnimator(dragView, duration, accelerateDecelerate,
                ofFloat("y", dealerY, revealY)));
        enterSet.add(createAnimator(dragView, duration, accelerateDecelerate,
                ofFloat("scaleX", 1.1f, 1.0f),
                ofFloat("scaleY", 1.1f, 1.0f)));
        ObjectAnimator animator = createAnimator(dragView, pauseDuration, accelerateDecelerate,
            ofFloat("scaleX", 1.0f, 1.1f),
            ofFloat("scaleY", 1.0f, 1.1f));
        // The delay holds the button clear for 300 ms before it grows and returns, so the lift
        // exit takes 1200 ms in all.
        animator.setStartDelay(pauseDuration);
        exitSet.add(animator);
        exitSet.add(createAnimator(dragView, pauseDuration, accelerateDecelerate,
                ofFloat("y", revealY, dealerY)));
        exitSet.add(createAnimator(dragView, pauseDuration, accelerateDecelerate,
                ofFloat("scaleX", 1.1f, 1.0f),
                ofFloat("scaleY", 1.1f, 1.0f)));
    }

    public final ObjectAnimator createAnimator(
            final View animatingView, int duration, TimeInterpolator curve, PropertyValuesHolder... values) {
        // Returned unstarted. The property names resolve to the target's setters such as setScaleX
        // and setY.
        final ObjectAnimator animator = new ObjectAnimator();
        animator.setTarget(animatingView);
        animator.setValues(values);
        animator.setDuration(duration);
        animator.setInterpolator(curve);
        return animator;
    }

    // Whether the dealer button overlaps the cards that are revealed next.
    public final boolean isCardInRange() {
        CardView[] cards = board.getCardViews();
        final CardView leftCard, rightCard;
        // State 0 spans cards 1 to 3 for the flop, while 3 and 4 check only the next card. Any
        // other state needs no lift.
        switch (board.getState()) {
            case 0:
                leftCard = cards[0];
                rightCard = cards[2];
                break;
            case 3:
                leftCard = cards[3];
                rightCard = cards[3];
                break;
            case 4:
                leftCard = cards[4];
                rightCard = cards[4];
                break;
            default:
                return false;
        }
        Rect cardsRect = new Rect(leftCard.getLeft(), leftCard.getTop(), rightCard.getRight(), leftCard.getBottom());

        final int x = (int) dragView.getX();
        final int y = (int) dragView.getY();
        final int dim = dragView.getWidth();
        // Tests the four corners of a square of side dim at the button's position; overlap with no
        // corner inside the rect counts as out of range.
        return cardsRect.contains(x, y)
                || cardsRect.contains(x, y + dim)
                || cardsRect.contains(x + dim, y + dim)
                || cardsRect.contains(x + dim, y);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motion) {
        switch (motion.getAction()) {
            case MotionEvent.ACTION_MOVE: {
                if (drag != null) {
                    final float deltaX = motion.getX() - downX;
                    // Either direction works. Later moves are measured along the first one, so
                    // moving back past the down point gives a negative value.
                    if (direction == DIRECTION_UNSET) {
                        if (deltaX == 0) {
                            return false;
                        } else {
                            direction = (deltaX > 0) ? DIRECTION_RIGHT : DIRECTION_LEFT;
                        }
                    }
                    float directedDeltaX = deltaX * direction;
                    // The first 30 px do nothing, but progress counts from the down point: a scale
                    // of 150 and a delta of 90 give progress 0.6.
                    if (directedDeltaX > DRAG_THRESHOLD) {
                        float progress = directedDeltaX / dragScale;
                        // Past full length the playback runs and the session ends, so the later
                        // ACTION_UP finds drag null.
                        if (progress > 1.0f) {
                            drag.playback.start();
                            drag = null;
                        } else {
                            final SequentialAnimator timeline = drag.timeline;
                            timeline.elapsed = (progress <= 1.0f) ? progress : 1.0f;

                            // For each animator, offset it by *all* preceding animators.
                            final float totalDuration = timeline.computeTotalDuration();
                            long totalElapsed = 0;
                            for (Animator animation : timeline.animators) {
                                long duration = animation.getDuration();
                                long nextElapsed = totalElapsed + duration;
                                // With three 200 ms steps, progress 0.5 gives 300 ms: the first
                                // step is passed over and the second is sought to 100 ms.
                                long slideElapsed = (long) (totalDuration * progress);
                                if (slideElapsed < nextElapsed) {
                                    timeline.seekTo(animation, slideElapsed - totalElapsed);
                                    break;
                                } else {
                                    long currentPos = (animation instanceof ValueAnimator) ? ((ValueAnimator)animation).getCurrentPlayTime() : 0;
                                    // Animators passed over are moved on if they have no play time yet.
                                    if (currentPos == 0) {
                                        timeline.seekTo(animation, nextElapsed);
                                    }
                                    totalElapsed = nextElapsed;
                                }
                            }
                        }
                    }
                }
                return false;
            }
            case MotionEvent.ACTION_UP: {
                final float deltaX = motion.getX() - downX;
                if (drag != null) {
                    // A release at or below the threshold, or against the latched direction,
                    // counts as a tap; no scrubbing happens at or below the threshold.
                    if (deltaX*direction <= DRAG_THRESHOLD) {
                        drag = null;
                        board.performClick();
                    } else {
                        // Time the return trip.
                        final SequentialAnimator leg1 = drag.timeline;
                        final float totalDuration = leg1.computeTotalDuration();
                        // Time still to cover, counted from the end: 600 ms in total at elapsed
                        // 0.75 gives 150 ms.
                        long runningTime2 = (long) (totalDuration * (1-leg1.elapsed));

                        // Prepare to play the snap-back timeline.
                        SequentialAnimator leg2 = new SequentialAnimator();
                        // ValueAnimators are cloned so leg2 gets its own chain listener; other
                        // animators are shared and carry both legs' listeners.
                        for (Animator oldAni : leg1.animators) {
                            if (oldAni instanceof ValueAnimator) {
                                Animator animation = oldAni.clone();
                                animation.removeListener(leg1.chainListener);
                                leg2.animators.add(animation);
                                animation.addListener(leg2.chainListener);
                            } else {
                                // This is not a ValueAnimator; re-use it.
                                leg2.animators.add(oldAni);
                                oldAni.addListener(leg2.chainListener);
                            }
                        }
                        leg2.reversing = true;

                        // Find the animator, counted from the end, at which the return trip starts.
                        long elapsed2 = 0;
                        // Walks from the last step backwards; with 150 ms and a last step of 200
                        // ms, the search stops there at offset 150.
                        for (int i = leg2.animators.size(); i-- > 0;) {
                            Animator animation = leg2.animators.get(i);
                            final long nextElapsed2 = elapsed2 + animation.getDuration();
                            if (runningTime2 < nextElapsed2) {
                                leg2.reverseAt(animation, runningTime2 - elapsed2);
                                break;
                            }
                            elapsed2 = nextElapsed2;
                        }

                        drag = null;
                    }
                } else if (Math.abs(deltaX) <= DRAG_THRESHOLD) {
                    // If no drag happened, just treat the event as a click.
                    board.performClick();
                }
                // Releases are always consumed.
                return true;
            }
            case MotionEvent.ACTION_DOWN: {
                // Start a new gesture on each touch down.
                downX = motion.getX();
                // Reset so that each gesture latches its own direction.
                direction = DIRECTION_UNSET;

                CardView[] cards = board.getCardViews();
                CardView firstCard = cards[0];
                CardView thirdCard = cards[2];
                CardView fifthCard = cards[4];
                // The hit area runs from card 1's left and top to the further right edge of cards
                // 3 and 5, and down to card 5's bottom.
                Rect cardsRect = new Rect(firstCard.getLeft(), firstCard.getTop(), Math.max(thirdCard.getRight(), fifthCard.getRight()), fifthCard.getBottom());

                if (!cardsRect.contains((int) motion.getX(), (int) motion.getY())) {
                    return false;
                }

                final int state = board.getState();
                // Card 1's width sets the drag length for every stage.
                final int cardWidth = firstCard.getWidth();
                switch (state) {
                    case 0: {
                        // No card revealed yet: the drag reveals the flop.
                        final float offsetFactor = 1.5f;
                        
                        final boolean isInRange = isCardInRange();
                        
                        // Build a "slide across and flip all cards over" animation for the flop reveal.
                        final ArrayList<Animator> enterSet = new ArrayList<Animator>();
                        final LinkedList<Animator> exitSet = new LinkedList<Animator>();
                        final LinearInterpolator linear = new LinearInterpolator();
                        final AccelerateInterpolator accelerate = new AccelerateInterpolator();
                        final DecelerateInterpolator decelerate = new DecelerateInterpolator(3);

                        if (isInRange) {
                            // If the dealer button is positioned over the board, lift it out of the way.
                            addLiftAnimators(enterSet, exitSet, 3);
                        }

                        final CardView[] preflopCards = board.getCardViews();
                        // Each card's x without its current translation.
                        final float x0 = preflopCards[0].getX() - preflopCards[0].getTranslationX();
                        final float x1 = preflopCards[1].getX() - preflopCards[1].getTranslationX();
                        final float x2 = preflopCards[2].getX() - preflopCards[2].getTranslationX();

                        // Keyframes per card: stack onto the first card, then spread out again.
                        float[][] stackOffsets = { { x0, x0, x0 }, { x1, x1, x0 }, { x2, x1, x0 } };
                        float[][] unstackOffsets = { { x0, x0, x0 }, { x0, x0, x1 }, { x0, x1, x2 } };

                        // Slide cards and stack them.
                        ValueAnimator[] stackSlides = new ValueAnimator[3];
                        ValueAnimator[] unstackSlides = new ValueAnimator[3];
                        // With x0 0, x1 110 and x2 220, card 3 slides 220, 110, 0 in 200 ms,
                        // passing card 2's spot halfway so the two move as one. Keyframes use
                        // layout x, so a card still translated starts from its home.
                        for (int i=0; i < 3; i++) {
                            stackSlides[i] = createAnimator(preflopCards[i], 200, linear,
                                    ofFloat("x", stackOffsets[i]));
                            // The spread takes 1000 ms and eases out strongly; it is played, not
                            // scrubbed.
                            unstackSlides[i] = createAnimator(preflopCards[i], 1000, decelerate,
                                    ofFloat("x", unstackOffsets[i]));
                        }
                        // The three slides form one enter step, so they share one stretch of the
                        // drag.
                        enterSet.add(new AnimatorGroup(stackSlides));
                        
                        {
                            AnimatorSet join = new AnimatorSet();
                            join.playTogether(unstackSlides);
                            // The exit order ends up as flip back, shrink, spread, then any lift
                            // exit.
                            exitSet.addFirst(join);
                        }

                        {
                            final int duration = 200;
                            final int pauseDuration = 300;
                            {
                                ValueAnimator[] grows = new ValueAnimator[3];
                                ValueAnimator[] shrinks = new ValueAnimator[3];

                                for (int i = 0; i < 3; i++) {
                                    grows[i] = createAnimator(preflopCards[i], duration, linear,
                                            ofFloat("scaleX", 1.0f, 1.1f),
                                            ofFloat("scaleY", 1.0f, 1.1f));
                                    shrinks[i] = createAnimator(preflopCards[i], pauseDuration, linear,
                                            ofFloat("scaleX", 1.1f, 1.0f),
                                            ofFloat("scaleY", 1.1f, 1.0f));
                                }
                                enterSet.add(new AnimatorGroup(grows));

                                AnimatorSet join = new AnimatorSet();
                                join.playTogether(shrinks);
                                exitSet.addFirst(join);
                            }
                            
                            // Flip the cards over.
                            ValueAnimator[] flips1 = new ValueAnimator[3];
                            ValueAnimator[] flips2 = new ValueAnimator[3];
                            for (int i = 0; i < 3; i++) {
                                flips1[i] = createAnimator(preflopCards[i], duration, linear,
                                        ofFloat("rotationY", 0, 90));
                                flips2[i] = createAnimator(preflopCards[i], pauseDuration, accelerate,
                                        ofFloat("rotationY", -90, 0));
                            }
                            enterSet.add(new AnimatorGroup(flips1));
                            {
                                AnimatorSet join = new AnimatorSet();
                                join.playTogether(flips2);
                                exitSet.addFirst(join);
                            }

                            AnimatorSet reverseTimeline = new AnimatorSet();
                            reverseTimeline.playSequentially(exitSet.toArray(new Animator[exitSet.size()]));
                            // Reveals the flop at playback start, while the cards are edge-on.
                            reverseTimeline.addListener(new FlopRevealListener(this, preflopCards));
                            
                            SequentialAnimator forwardTimeline = new SequentialAnimator(enterSet);

                            drag = new DragSession(forwardTimeline, reverseTimeline, null);
                            
                            // The flop takes one and a half card widths of dragging.
                            dragScale = cardWidth * offsetFactor;
                        }
                        
                        break;
                    }
                    case 3: {
                        // Flop revealed: the drag reveals the turn.
                        final int to = 4;
                        drag = buildTurnAnimation(to, isCardInRange());
                        // Turn and river take one card width: 100 px for a 100 px card, against
                        // 150 px for the flop.
                        dragScale = cardWidth * 1.0f;
                        break;
                    }
                    case 4: {
                        // Turn revealed: the drag reveals the river.
                        final int to = 5;
                        drag = buildTurnAnimation(to, isCardInRange());
                        dragScale = cardWidth * 1.0f;
                        break;
                    }
                    default:
                        // Fully dealt or unknown state: no session is built and the touch is not
                        // taken.
                        drag = null;
                        return false;
                }
                return true;
            }
            default:
                return false;
        }
    }
}
