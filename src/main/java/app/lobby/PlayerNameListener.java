/*
 * Copies each new player name into the table's instructions card.
 */
package app.lobby;

import com.galvaro.views.InstructionsCardLayout;

import observable.ValueObserver;

public class PlayerNameListener implements ValueObserver<String> {
    public final PlayerFragment table;

    public PlayerNameListener(PlayerFragment table) {
        this.table = table;
    }

    @Override
    public void onChanged(String v) {
        final String text = v;
        InstructionsCardLayout instructionsCard = table.instructionsCard;
        // While the card is null, the name is dropped rather than stored.
        if (instructionsCard != null) {
            instructionsCard.setPlayerName(text);
        }
    }
}
