/*
 * Turns touch gestures on the cards into reveal, swipe and tap actions through two
 * GestureDetectors, both with long press off. The main one passes taps to onTap, and drives
 * scrolls and flings through the listener cast to PlayerFragment, where a drag first moves
 * cardRevealValue and, once fully revealed with an action pending, swipeProgress. The second
 * passes taps to onSecondaryTap and commits a fling by setting actionPending, running
 * cardFlipAnimation and calling undoFold. The listener must be a PlayerFragment, or these casts
 * throw ClassCastException.
 */
package app.ui;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

import app.lobby.PlayerFragment;
import com.galvaro.views.CardView;

import java.util.ArrayList;
import java.util.List;

public class GestureHandler {
    public final CardView[] cards;
    public final GestureListener listener;
    public final List<Integer> touchIds;
    public final GestureDetector mainDetector;
    public final GestureDetector flingDetector;

    /**
     * Each method's return value becomes the detector's result for that single tap.
     */
    public interface GestureListener {
        boolean onSecondaryTap(MotionEvent motionEvent);

        boolean onTap(MotionEvent motionEvent);
    }

    public GestureHandler(Context context, CardView[] cards, GestureListener listener) {
        this.touchIds = new ArrayList<>(5);
        this.cards = cards;
        this.listener = listener;
        this.mainDetector = new GestureDetector(context, new GestureDetector.OnGestureListener() {
            @Override // android.view.GestureDetector.OnGestureListener
            public boolean onDown(MotionEvent e) {
                return GestureHandler.this.listener != null && ((PlayerFragment) GestureHandler.this.listener).cardCodes.length > 0;
            }

            @Override // android.view.GestureDetector.OnGestureListener
            public void onShowPress(MotionEvent e) {
            }

            @Override // android.view.GestureDetector.OnGestureListener
            public boolean onSingleTapUp(MotionEvent e) {
                if (GestureHandler.this.listener != null && GestureHandler.this.listener.onTap(e)) {
                    return true;
                }
                return false;
            }

            @Override // android.view.GestureDetector.OnGestureListener
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (GestureHandler.this.listener == null) {
                    return false;
                }
                PlayerFragment p = (PlayerFragment) GestureHandler.this.listener;
                // distanceY is the previous Y minus the current Y, so dragging down is negative
                // and raises the reveal, scaled by layoutHeight into a 0..1 fraction. E.g. a 50 px
                // drag down on a 1000 px layout adds 0.05.
                float reveal = p.cardRevealValue.getValue() - (distanceY / p.layoutHeight);
                boolean single = p.cardCodes.length == 1;
                // First case: no action pending and reveal enabled, with cards face down or a
                // single card; dragging down only while below full reveal, dragging up always.
                if (!p.actionPending.get() && p.revealEnabled && (!p.isFaceUp || single)
                        && ((p.cardRevealValue.getValue() < 1.0f && distanceY < 0.0f) || distanceY > 0.0f)) {
                    // Pulling down reveals the cards faster.
                    if (distanceY < 0.0f) {
                        // With the 1.5 factor the 50 px example adds 0.075 instead of 0.05.
                        reveal = p.cardRevealValue.getValue() - ((distanceY * 1.5f) / p.layoutHeight);
                    }
                    // Clamped to 0..1 so overshooting drags stop at hidden or fully shown.
                    p.cardRevealValue.setValue(Math.min(Math.max(0.0f, reveal), 1.0f));
                } else if (p.actionPending.get() && (!p.isFaceUp || single || p.showdownMode)
                        && (p.swipeProgress.getValue().equals(Float.valueOf(0.0f)) || single || p.showdownMode)
                        && ((p.cardRevealValue.getValue() < 1.0f && distanceY < 0.0f) || distanceY > 0.0f)) {
                    // With an action pending the reveal still follows the finger at normal speed
                    // while swipeProgress is zero, or at any time for a single card or in
                    // showdownMode.
                    p.cardRevealValue.setValue(Math.min(Math.max(0.0f, reveal), 1.0f));
                } else if (p.revealEnabled && p.actionPending.get() && p.cardRevealValue.getValue().equals(Float.valueOf(1.0f))) {
                    float swipe = p.swipeProgress.getValue() - (distanceY / p.cardHeight);
                    p.swipeProgress.setValue(Math.min(Math.max(0.0f, swipe), 1.0f));
                } else {
                    // false reports the scroll as not consumed.
                    return false;
                }
                return true;
            }

            @Override // android.view.GestureDetector.OnGestureListener
            public void onLongPress(MotionEvent e) {
            }

            @Override // android.view.GestureDetector.OnGestureListener
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (GestureHandler.this.listener == null) {
                    return false;
                }
                ((PlayerFragment) GestureHandler.this.listener).onDragEnd(velocityX, velocityY);
                return true;
            }
        });
        // Without long press, a held finger keeps producing scroll events instead of switching to
        // long-press mode.
        this.mainDetector.setIsLongpressEnabled(false);
        this.flingDetector = new GestureDetector(context, new GestureDetector.OnGestureListener() {
            @Override // android.view.GestureDetector.OnGestureListener
            public boolean onDown(MotionEvent e) {
                // Always claims the down event, unlike the main detector.
                return true;
            }

            @Override // android.view.GestureDetector.OnGestureListener
            public void onShowPress(MotionEvent e) {
            }

            @Override // android.view.GestureDetector.OnGestureListener
            public boolean onSingleTapUp(MotionEvent e) {
                if (GestureHandler.this.listener == null || !GestureHandler.this.listener.onSecondaryTap(e)) {
                    return false;
                }
                return true;
            }

            @Override // android.view.GestureDetector.OnGestureListener
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Scrolls are left to the main detector.
                return false;
            }

            @Override // android.view.GestureDetector.OnGestureListener
            public void onLongPress(MotionEvent e) {
            }

            @Override // android.view.GestureDetector.OnGestureListener
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (GestureHandler.this.listener == null || !((PlayerFragment) GestureHandler.this.listener).canSwipe() || !((PlayerFragment) GestureHandler.this.listener).revealEnabled) {
                    return false;
                }
                PlayerFragment p = (PlayerFragment) GestureHandler.this.listener;
                p.setKeepScreenOn(false);
                // From here on, onScroll takes its action-pending branches for later drags.
                p.actionPending.set(true);
                p.cardFlipAnimation.setEndValue(1.0d);
                p.getClient().undoFold();
                p.cancelAutoFold();
                return true;
            }
        });
        this.flingDetector.setIsLongpressEnabled(false);
    }
}
