package app.board;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.view.MotionEvent;
import android.view.View;

import app.ui.SoundPlayer;
import app.ui.ViewUtils;
import com.galvaro.R;
import com.galvaro.views.TableView;
import events.DealerButtonListener;

/**
 * Lets the dealer button be dragged. A drop within half the button's width of where it started
 * snaps back; a longer one counts as a move.
 */
public class DragTouchListener implements View.OnTouchListener {
    public float downX, downY;
    public float grabOffsetX, grabOffsetY;
    public boolean dragging;
    public Animator pickupAnimator, dropAnimator;
    public boolean animating;
    public DealerButtonListener table;
    public SoundPlayer sounds;

    public DragTouchListener(DealerButtonView button, DealerButtonListener dealerButtonListener) {
        table = dealerButtonListener;

        // Sounds stays null in the layout preview.
        if (!button.isInEditMode()) {
            sounds = SoundPlayer.getInstance(button.getContext().getAssets());
        }

        // Animations
        pickupAnimator = AnimatorInflater.loadAnimator(button.getContext(), R.animator.button_pickup);
        pickupAnimator.setTarget(button);
        dropAnimator = AnimatorInflater.loadAnimator(button.getContext(), R.animator.button_drop);
        dropAnimator.setTarget(button);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Start dragging from the button's current position.
                if (animating) {
                    break;
                }

                dragging = true;
                downX = view.getX();
                downY = view.getY();
                // Grab point in the view's own coordinates, kept under the finger while moving.
                grabOffsetX = motionEvent.getX();
                grabOffsetY = motionEvent.getY();
                pickupAnimator.start();
                sounds.play("ButtonPickUp");
            break;
            case MotionEvent.ACTION_UP:
                // During the up we need to decide whether it stays where it is or animates
                // back to its resting place. We consider that the dealer button is moved if the
                // move was further than the radius of the button, i.e. more than 50% of the side-length.
                if (dragging) {
                    dragging = false;

                    // Get the offset from the object's origin
                    float moved_x = view.getX() - downX;
                    float moved_y = view.getY() - downY;
                    // Use Pythagoras to get the cartesian distance.
                    if ((moved_x * moved_x + moved_y * moved_y) <
                            (view.getWidth() / 2 * (view.getWidth() / 2))) {
                        AnimatorSet snapBackAnimator = new AnimatorSet();
                        snapBackAnimator.playTogether(dropAnimator,
                                ViewUtils.createPropertyAnimator(view, "x", downX, 100),
                                ViewUtils.createPropertyAnimator(view, "y", downY, 100));
                        animating = true;
                        snapBackAnimator.start();
                        snapBackAnimator.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                animating = false;
                            }
                        });
                        sounds.play("ButtonDrop");
                    } else {
                        dropAnimator.start();
                        sounds.play("ButtonMove");

                        // Listeners are only told about drops that count as a move.
                        if (table != null && ((TableView)table).dealerButtonListener != null) {
                            ((TableView)table).dealerButtonListener.dealerButtonMoved();
                        }

                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    // Correct the touch point for the view's scale around its centre pivot.
                    float x = motionEvent.getX();
                    // With the pivot at the centre, local x shows at x·s - (s - 1)·w/2. Example: w
                    // = 100, s = 1.2, x = 80 gives 96 - 10 = 86.
                    x *= view.getScaleX();
                    // We only offset if there is actually a scale
                    x -= (view.getScaleX() - 1) * (view.getWidth() / 2);

                    float y = motionEvent.getY();
                    y *= view.getScaleY();
                    y -= (view.getScaleY() - 1) * (view.getHeight() / 2);
                    view.setX(view.getX() + (x - grabOffsetX));
                    view.setY(view.getY() + (y - grabOffsetY));
                }
                break;
        }
        // Every event is consumed, so MOVE and UP keep arriving after DOWN.
        return true;
    }
}
