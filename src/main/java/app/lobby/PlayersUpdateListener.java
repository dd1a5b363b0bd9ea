/*
 * Applies new card values to the table, with the client's folded flag choosing how.
 */
package app.lobby;

import observable.ValueObserver;

public class PlayersUpdateListener implements ValueObserver<String[]> {
    public final PlayerFragment table;

    public PlayersUpdateListener(PlayerFragment table) {
        this.table = table;
    }

    @Override
    public void onChanged(String[] v) {
        String[] cards = v;
        // Folded: the cards are updated with false, reveal is turned off, and the hole cards are
        // hidden.
        if (table.getClient().folded.getBoolean()) {
            table.updateCards(cards, false);
            table.revealEnabled = false;
            table.setHoleCardsHidden(true, false);
        } else {
            // Not folded: keep-screen-on is cleared, the cards are updated with true, and the
            // client's current winning cards are highlighted.
            table.setKeepScreenOn(false);
            table.updateCards(cards, true);
            table.highlightWinners(table.getClient().winningCards.value);
        }
    }
}
