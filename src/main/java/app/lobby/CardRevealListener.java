/*
 * Drives the card reveal from a float value. Each card's mask radius becomes value/1.6, and the
 * fan angle grows six times as fast, capped at 1. For example, 0.1 gives a mask radius of 0.0625
 * and a fan angle of 0.6, and 0.2 gives a fan angle of 1.
 */
package app.lobby;

import com.galvaro.views.CardView;

import observable.ValueObserver;

public class CardRevealListener implements ValueObserver<Float> {
    public final PlayerFragment table;

    public CardRevealListener(PlayerFragment table) {
        this.table = table;
    }

    @Override
    public void onChanged(Float v) {
        final float maskRadius = v;

        for (CardView cv : table.cards) {
            cv.getMaskedCardImageView().setRevealMaskRadiusPercent(maskRadius / 1.6f);
        }

        table.fanAngle = Math.min(maskRadius * 6f, 1f);
        table.rotateCards();
    }
}
