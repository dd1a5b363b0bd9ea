package app.board;

import com.galvaro.views.CardView;
import app.anim.AnimationEvent;
import app.anim.AnimationListener;

/**
 * Feeds each animation frame's value, as a float, into the card's winning-percentage display.
 */
public class CardProgressListener extends AnimationListener {
    public final CardView cardView;

    public CardProgressListener(CardView cv) {
        cardView = cv;
    }

    @Override
    public void onEvent(AnimationEvent e) {
        cardView.winningPercentage.setPercentage((float) e.frame.value);
    }
}
