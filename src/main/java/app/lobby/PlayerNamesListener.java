package app.lobby;

import observable.ValueObserver;

public class PlayerNamesListener implements ValueObserver<String[]> {
    public final PlayerFragment table;

    public PlayerNamesListener(PlayerFragment table) {
        this.table = table;
    }

    @Override
    public void onChanged(String[] v) {
        String[] nicks = v;
        // The new names are passed straight through as the winners to highlight.
        table.highlightWinners(nicks);
    }
}
