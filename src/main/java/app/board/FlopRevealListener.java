package app.board;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.galvaro.views.CardView;

/**
 * Animator listener that fires when the flop reveal animation starts.
 * Reveals all three flop cards and plays the flop sound.
 */
public class FlopRevealListener extends AnimatorListenerAdapter {
    public final BoardTouchHandler handler;
    /**
     * The three flop cards; the array must hold at least three entries.
     */
    public final CardView[] cards;

    public FlopRevealListener(BoardTouchHandler handler, CardView[] cards) {
        this.handler = handler;
        this.cards = cards;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        // Reveal all flop cards.
        for (int i = 0; i < 3; i++) {
            cards[i].setIsRevealed(true);
        }
        // State 3 means the flop is shown, so the next touch-down builds the turn drag.
        handler.board.setState(3);
        handler.sounds.play("BoardTurnFlop");
    }
}
