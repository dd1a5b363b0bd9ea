package app.lobby;

import observable.ValueObserver;

public class HandUpdateListener implements ValueObserver<String[]> {
    public final PlayerFragment table;

    public HandUpdateListener(PlayerFragment table) {
        this.table = table;
    }

    @Override
    public void onChanged(String[] v) {
        String[] holeCards = v;
        // Pairs the new hole cards with the current hand id.
        int handNumber = table.getClient().handId.getInt();
        table.updateWaitingMessage(handNumber, holeCards);
    }
}
