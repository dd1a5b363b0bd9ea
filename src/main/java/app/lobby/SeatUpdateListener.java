package app.lobby;

import observable.ValueObserver;

public class SeatUpdateListener implements ValueObserver<Integer> {
    public final PlayerFragment table;

    public SeatUpdateListener(PlayerFragment table) {
        this.table = table;
    }

    @Override
    public void onChanged(Integer v) {
        int handId = v;
        String[] holeCards = table.getClient().cards.value;
        table.updateWaitingMessage(handId, holeCards);
        // Never below 1, so a hand id of 0 or -1 both give a next hand id of 1.
        table.nextHandId = Math.max(handId + 1, 1);
    }
}
