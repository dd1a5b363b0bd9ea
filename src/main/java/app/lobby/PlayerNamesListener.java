package app.lobby;

import observable.ValueObserver;

public class PlayerNamesListener implements ValueObserver<String[]> {
    public final PlayerFragment table;

    public PlayerNamesListener(PlayerFragment table) {
        this.table = table;
    }

    @Override
    public void onChanged(String[] v) {
        String[] winningCards = v;
        // The new winning cards are passed straight through to highlight.
        table.highlightWinners(winningCards);
    }
}
