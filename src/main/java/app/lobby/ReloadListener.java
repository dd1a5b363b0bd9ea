package app.lobby;

import observable.ValueObserver;

public class ReloadListener implements ValueObserver<Boolean> {
    public final PlayerFragment table;

    public ReloadListener(PlayerFragment table) {
        this.table = table;
    }

    @Override
    public void onChanged(Boolean v) {
        // The flag's value is unused. Any change refreshes the waiting message from the current
        // hand and hole cards.
        int handNumber = table.getClient().handId.getInt();
        String[] holeCards = table.getClient().cards.value;
        table.updateWaitingMessage(handNumber, holeCards);
    }
}
