/*
 * Copies each spring update's current value, cast to float, into the percentage shown by the held
 * card view's winningPercentage.
 */
package app.board;

import com.galvaro.views.CardView;
import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;

public class CardProgressListener extends SimpleSpringListener {
    public final CardView cardView;

    public CardProgressListener(CardView cv) {
        cardView = cv;
    }

    @Override
    public void onSpringUpdate(Spring e) {
        cardView.winningPercentage.setPercentage((float) e.getCurrentValue());
    }
}
