package app.board;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import com.galvaro.views.CardView;

/**
 * Animator listener for removing the cards from the board.
 * Plays the remove sound and afterwards updates all five board cards
 * to their correct state for the current board stage.
 */
public class BoardResetListener extends AnimatorListenerAdapter {
    public final CardRowView board;

    public BoardResetListener(CardRowView board) {
        this.board = board;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        // The remove sound plays as the animation starts, before the cards are reset.
        board.sounds.play("BoardRemove");
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Reset all cards to match the current board state.
        for (int i=0; i < 5; i++) {
            CardView cardView = board.cardViews[i];
            cardView.showCard(board.cardCodes[i], false, false);
            // State -1 hides all five cards. Otherwise all are shown and the first state cards are
            // face up: state 3 reveals cards 1 to 3.
            cardView.setVisibility((board.state == -1) ? View.INVISIBLE : View.VISIBLE);
            cardView.setIsRevealed((i + 1) <= board.state);
        }
    }
}
