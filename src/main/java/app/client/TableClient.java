/*
 * Holds one player's view of a table as observable values, which UI code can watch. The
 * constructor registers the object on ViewUtils.dispatcher, so the @Subscribe handlers then
 * receive protocol events. Deal events reset the per-hand flags. The four reveal and redeal events
 * only replace winningCards. JoinedTable restores the whole state and ends by setting ready.
 * Subclasses supply the dealing and revealing actions.
 */
package app.client;

import com.squareup.otto.Subscribe;

import observable.Observable;

import android.os.Build;

import app.ui.ViewUtils;
import app.util.ViewHelper;

import com.dralerix.client.protocol.ChangedTableSetting;
import com.dralerix.client.protocol.Client;
import com.dralerix.client.protocol.DealCards;
import com.dralerix.client.protocol.DealHighCard;
import com.dralerix.client.protocol.JoinedTable;
import com.dralerix.client.protocol.PlayerActed;
import com.dralerix.client.protocol.RedealCards;
import com.dralerix.client.protocol.RevealedHoleCards;
import com.dralerix.client.protocol.RevealedStreet;
import com.dralerix.client.protocol.Settings;
import com.dralerix.client.protocol.UndidRevealHoleCards;

import java.util.HashMap;
import java.util.Map;

import settings.SettingsMap;

import ui.ClientDelegate;

public abstract class TableClient {
    /**
     * Stays -1 until onJoinedTable sets it, and seatIndex copies it whenever the seating UI is
     * shown.
     */
    public int playerId = -1;
    public final Observable<String> name = Observable.of("");
    public final Observable<Integer> handId = Observable.of(0);
    /**
     * -1 means the seating UI is hidden; any other value is the playerId that was current when it
     * was set.
     */
    public final Observable<Integer> seatIndex = Observable.of(-1);
    public final Observable<Boolean> dealUnlocked = Observable.of(false);
    public final Observable<String[]> cards = Observable.of(new String[0]);
    public final Observable<Boolean> revealed = Observable.of(false);
    public final Observable<Boolean> folded = Observable.of(false);
    public final Observable<String[]> winningCards = Observable.of(new String[0]);

    /**
     * Becomes true only at the end of onJoinedTable, and nothing here sets it back to false.
     */
    public Observable<Boolean> ready = Observable.of(false);

    public String tableId;
    public String gameState;
    public Map<Integer, Client> clients = new HashMap<>();
    public ViewHelper utils = new ViewHelper();
    /**
     * onChangedTableSetting adds one entry at a time, but onJoinedTable replaces the whole map.
     */
    public SettingsMap<String> settingValues = new SettingsMap<>();

    public final int role;

    public ClientDelegate delegate;

    public TableClient(int role) {
        this.role = role;
        // Registering here means events reach the handlers from construction on, including
        // handlers a subclass overrides.
        ViewUtils.dispatcher.register(this);
    }

    @Subscribe
    public void onDealedHighCard(DealHighCard cards) {
        // The high-card phase always uses hand id 0, shows its card face up and unlocks dealing.
        handId.setInt(0);
        revealed.setBoolean(true);
        folded.setBoolean(false);
        winningCards.setValue(new String[0]);
        // A null or empty card string gives an empty array; for example, "" gives [].
        this.cards.setValue(((cards.getCard() != null && cards.getCard().length() > 0) ? new String[]{cards.getCard()} : new String[0]));
        dealUnlocked.setBoolean(true);
    }

    @Subscribe
    public void onChangedTableSetting(ChangedTableSetting request) {
        // Stored before the checks below, so every setting is kept, including the two handled
        // specially.
        settingValues.put(request.getSetting(), request.getNewValue());

        if("displaySeatingUI".equals(request.getSetting())) {
            // The value is compared ignoring case, so "TRUE" shows the seat at playerId, while
            // null or any other text hides it with -1.
            if (request.getNewValue() != null && "true".equals(request.getNewValue().toLowerCase())) {
                seatIndex.setInt(playerId);
            } else {
                seatIndex.setInt(-1);
            }
        } else if("name".equals(request.getSetting())) {
            name.setValue(request.getNewValue());
        }
    }

    @Subscribe
    public void onDealedCards(DealCards cards) {
        // Hand ids of zero or below are stored as 0; for example, -3 gives 0.
        handId.setInt((cards.getHandID() > 0 ? cards.getHandID() : 0));
        revealed.setBoolean(false);
        folded.setBoolean(false);
        winningCards.setValue(new String[0]);
        // Only the first entry is checked for null, so [null, "Ah"] gives an empty array, while
        // ["Ah", null] is kept as it is.
        this.cards.setValue(((cards.getCards() != null && cards.getCards().length > 0 && cards.getCards()[0] != null) ? cards.getCards() : new String[0]));
        // A new deal locks dealing again and hides the seating UI until a later event changes
        // them.
        dealUnlocked.setBoolean(false);
        seatIndex.setInt(-1);
    }

    @Subscribe
    public void onRevealedHoleCards(RevealedHoleCards revealedHoleCards) {
        winningCards.setValue(revealedHoleCards.getWinningCards());
    }

    @Subscribe
    public void onRevealedStreet(RevealedStreet revealedStreet) {
        winningCards.setValue(revealedStreet.getWinningCards());
    }

    @Subscribe
    public void onRedealCards(RedealCards redealCards) {
        winningCards.setValue(redealCards.getWinningCards());
    }

    @Subscribe
    public void onUndidRevealHoleCards(UndidRevealHoleCards undidRevealHoleCards) {
        winningCards.setValue(undidRevealHoleCards.getWinningCards());
    }

    @Subscribe
    public void onPlayerActed(PlayerActed playerActed) {
        dealUnlocked.setBoolean(playerActed.getUnlockDeal());
    }

    @Subscribe
    public void onJoinedTable(JoinedTable joinedTable) {
        name.setValue(joinedTable.getName());
        gameState = joinedTable.getGameState();
        // The hand id is kept only if it is positive and the game is outside the two high-card
        // states; for example, hand 7 in "high_card_dealt" gives 0.
        handId.setInt((joinedTable.getHandID() > 0 && !"awaiting_high_card_deal".equals(joinedTable.getGameState()) && !"high_card_dealt".equals(joinedTable.getGameState()) ? joinedTable.getHandID() : 0));
        // The pocket card state sets at most one of revealed and folded, and any other value
        // clears both.
        revealed.setBoolean("revealed".equals(joinedTable.getPocketCardState()));
        folded.setBoolean("folded".equals(joinedTable.getPocketCardState()));
        cards.setValue(((joinedTable.getCards() != null && joinedTable.getCards().length > 0 && joinedTable.getCards()[0] != null) ? joinedTable.getCards() : new String[0]));
        playerId = joinedTable.getPlayerID();
        // Uses the playerId assigned just above, so these two lines must stay in this order.
        seatIndex.setInt(joinedTable.displaySeatingUI() ? playerId : -1);
        tableId = joinedTable.getId();
        if (joinedTable.getClients() != null) {
            for (Client client : joinedTable.getClients()) {
                // Clients are merged by id: a repeated id overwrites the earlier entry, and
                // entries absent from this event stay in the map.
                clients.put(client.getId(), client);
            }
        }
        settingValues = joinedTable.getSettings();
        // Set last so that by the time its observers run, every other field already holds the
        // joined table's state.
        ready.setBoolean(true);
    }

    public void undoFold() {
        folded.setBoolean(false);
    }

    public void fold() {
        // folded is true after fold and false after undoFold. BotClient.fold depends on the true
        // value.
        folded.setBoolean(true);
    }

    public abstract void dealCards(int handId);

    /**
     * Does nothing here, so subclasses may override it.
     */
    public void setPlayerName(String name) {
    }

    public abstract void revealHoleCards();

    public Settings getSettings() {
        // Returns the separate settings object declared below, not settingValues.
        return settings;
    }

    public String getPlayerName() {
        // Falls back to "Android" when the device model is null.
        return Build.MODEL != null ? Build.MODEL : "Android";
    }

    public final Settings settings = new Settings(new SettingsMap<>());

    public abstract void undoRevealHoleCards();

    public void leaveTable() {

    }

    public static String connectionStateName(int i) {
        switch (i) {
            case 0:
                return "NOT_CONNECTED";
            case 1:
                return "CONNECTING";
            case 2:
                return "CONNECTED";
            case 3:
                return "DISCONNECTING";
            case 4:
                return "DISCONNECTED";
            default:
                // Any code outside 0 to 4 gets a message; for example, 7 gives "Unknown connection
                // state 7".
                return new StringBuilder("Unknown connection state ").append(Integer.toString(i)).toString();
        }
    }
}
