package app.board;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * Animator listener that fires when a card is added to the board.
 * Plays the card-add sound effect.
 */
public class BoardAddListener extends AnimatorListenerAdapter {
    public final CardRowView board;

    public BoardAddListener(CardRowView board) {
        this.board = board;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        // The add sound plays as the animation starts, not once it finishes.
        board.sounds.play("BoardAdd");
    }
}
