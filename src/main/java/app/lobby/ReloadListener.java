package app.lobby;

import observable.ValueObserver;

public class ReloadListener implements ValueObserver<Boolean> {
    public final PlayerFragment table;

    public ReloadListener(PlayerFragment table) {
        this.table = table;
    }

    @Override
    public void onChanged(Boolean v) {
        final boolean walkedPass = v;
        // The flag's value is unused. Any change refreshes the waiting message from the current
        // hand and names.
        int handNumber = table.getClient().handId.getInt();
        String[] nicks = table.getClient().cards.value;
        table.updateWaitingMessage(handNumber, nicks);
    }
}
