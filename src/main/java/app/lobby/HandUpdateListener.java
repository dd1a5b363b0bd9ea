package app.lobby;

import observable.ValueObserver;

public class HandUpdateListener implements ValueObserver<String[]> {
    public final PlayerFragment table;

    public HandUpdateListener(PlayerFragment table) {
        this.table = table;
    }

    @Override
    public void onChanged(String[] v) {
        String[] nicks = v;
        // Pairs the new names with the current hand id. Any pending action is cancelled first.
        int handNumber = table.getClient().handId.getInt();
        table.actionPending.cancel();
        table.updateWaitingMessage(handNumber, nicks);
    }
}
