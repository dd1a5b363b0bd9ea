/*
 * Each test starts a stub game server on a port the system picks, with one table on offer, points
 * the service at it through a system property, and then starts PokerAppService under Robolectric
 * to get its client. The test instance registers on ViewUtils.dispatcher to collect connection
 * events, and tests subscribe to connectionState to record the integer states. Observable delivers
 * changes made off the main thread through the main looper, so waitFor keeps idling that looper
 * while it polls. The assertions show states 1 then 2 on connect and 3 then 4 on disconnect, with
 * 2 meaning messages can flow. tearDown closes the client before stopping the stub and clears the
 * property for the next test.
 */
package app.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Looper;

import app.ui.ViewUtils;
import app.websocket.SocketBoundWebSocket;

import com.dralerix.client.protocol.BackgroundStateChanged;
import com.galvaro.services.PokerAppService;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.otto.Subscribe;

import events.ConnectedEvent;
import events.DisconnectedEvent;

import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.StubGameServer;

/** The service's PokerClient against the stub game server over TLS on loopback. */
@RunWith(RobolectricTestRunner.class)
public class ServerConnectionTest {
    private StubGameServer stub;
    private PokerClient client;
    /**
     * Filled by the bus methods below and read by waitFor conditions; a copy-on-write list lets a
     * condition stream over it while a callback adds to it.
     */
    private final List<Object> events = new CopyOnWriteArrayList<>();
    /**
     * Stays empty until a test subscribes, because Observable does not deliver the value current
     * at subscribe time.
     */
    private final List<Integer> states = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Port 0 asks for any free port; serverMessagesReachTheClient shows that this table list
        // reaches the client as one table named Main Table.
        stub = StubGameServer.start(0, "t1:Main_Table:6");
        StubGameServer.trustInThisJvm();
        // Set before startService, so the service's client sees this address; tearDown clears it.
        System.setProperty("galvaro.server.url", stub.url());
        client = startService().client;
        // Registers onConnectedEvent and onDisconnectedEvent; tearDown unregisters the instance so
        // a finished test stops collecting.
        ViewUtils.dispatcher.register(this);
    }

    @After
    public void tearDown() throws InterruptedException {
        ViewUtils.dispatcher.unregister(this);
        // The client is unregistered too, as deviceIdAndPlayerNameSurviveARestart does for its
        // second client.
        ViewUtils.dispatcher.unregister(client);
        // The client closes first: stopping a server with an open connection can deadlock in 1.3.0.
        client.disconnect();
        // Waits until the stub holds no connection, so stop runs with none open.
        waitFor(() -> stub.connections().isEmpty());
        stub.stop();
        System.clearProperty("galvaro.server.url");
    }

    @Subscribe
    public void onConnectedEvent(ConnectedEvent e) {
        events.add(e);
    }

    @Subscribe
    public void onDisconnectedEvent(DisconnectedEvent e) {
        events.add(e);
    }

    private static PokerAppService startService() {
        // Runs create and then startCommand with flags 0 and start id 1, as the system would; get
        // returns the service itself.
        return Robolectric.buildService(PokerAppService.class).create().startCommand(0, 1).get();
    }

    /** Runs the main looper until the condition holds (at most 10 s). */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling first runs any posted observer or bus delivery on this thread, so the
            // condition sees it.
            shadowOf(Looper.getMainLooper()).idle();
            // The condition is checked before the deadline, so a condition that becomes true at
            // the last pass still passes.
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // The short sleep lets the socket threads progress between polls.
            Thread.sleep(20);
        }
    }

    private void connect() throws InterruptedException {
        // Counting acks before connecting makes the wait need an ack sent on this new connection,
        // not one left from an earlier one.
        int acks = acks();
        client.connect();
        waitFor(() -> client.connectionState.get() == 2 && acks() > acks);
    }

    /** Types the server received, acks and authenticate left out. */
    private List<String> sentTypes() {
        List<String> types = new ArrayList<>();
        for (String m : stub.received()) {
            // Each raw message received by the stub is parsed as a JSON object and its type kept
            // in arrival order.
            String type = JsonParser.parseString(m).getAsJsonObject().get("type").getAsString();
            // Both types are left out so a list compares only the actions a test triggered.
            if (!type.equals("ack") && !type.equals("authenticate")) types.add(type);
        }
        return types;
    }

    private int acks() {
        // Only messages exactly equal to this text count, so an ack with other fields or spacing
        // would not count.
        return (int) stub.received().stream().filter("{\"type\":\"ack\"}"::equals).count();
    }

    @Test
    public void connectAuthenticatesAndAcknowledges() throws Exception {
        // Subscribing before connect is what lets the list see state 1.
        client.connectionState.subscribe(states::add);
        connect();

        assertEquals(Arrays.asList(1, 2), states);
        // The event is awaited separately because a connection reaches state 2 before it posts
        // ConnectedEvent.
        waitFor(() -> events.stream().anyMatch(e -> e instanceof ConnectedEvent));
        JsonObject auth = stub.await("authenticate", 5000);
        // With no player name set in this test, the device's name, playerName and model all equal
        // Build.MODEL.
        assertEquals("join", auth.get("intent").getAsString());
        JsonObject device = auth.getAsJsonObject("device");
        assertEquals(client.deviceId, device.get("id").getAsString());
        assertEquals(Build.MODEL, device.get("name").getAsString());
        assertEquals(Build.MODEL, device.get("playerName").getAsString());
        assertEquals(Build.MODEL, device.get("model").getAsString());
    }

    @Test
    public void serverMessagesReachTheClient() throws Exception {
        connect();
        // The table list arrives after connect, with underscores from setUp's string shown as
        // spaces.
        waitFor(() -> client.tables.length == 1);
        assertEquals("Main Table", client.tables[0].getName());

        stub.send("{\"type\":\"joinedTable\",\"id\":\"t1\",\"name\":\"Main Table\",\"playerID\":3,\"gameState\":\"dealt\","
                + "\"pocketCardState\":\"hidden\",\"handID\":7,\"cards\":[\"Ah\",\"Kd\"],\"settings\":{\"deckType\":\"normal\"}}");
        // Only ready is awaited; the checks after it expect every other field from the same
        // joinedTable message to be set by then.
        waitFor(() -> client.ready.getBoolean());
        assertEquals("Main Table", client.name.get());
        assertEquals(3, client.playerId);
        assertEquals(7, client.handId.getInt());
        assertArrayEquals(new String[]{"Ah", "Kd"}, client.cards.get());
        // The nested settings object lands in settingValues by key.
        assertEquals("normal", client.settingValues.get("deckType"));

        stub.send("{\"type\":\"dealCards\",\"handID\":8,\"cards\":[\"2c\",\"3d\"]}");
        waitFor(() -> client.handId.getInt() == 8);
        // dealCards replaces both the hand id and the cards.
        assertArrayEquals(new String[]{"2c", "3d"}, client.cards.get());
        stub.send("{\"type\":\"dealHighCard\",\"card\":\"Qs\"}");
        // dealHighCard leaves a single card and sets dealUnlocked.
        waitFor(() -> client.dealUnlocked.getBoolean());
        assertArrayEquals(new String[]{"Qs"}, client.cards.get());
        // A changedTableSetting for name updates the name observable.
        stub.send("{\"type\":\"changedTableSetting\",\"setting\":\"name\",\"newValue\":\"Renamed\"}");
        waitFor(() -> "Renamed".equals(client.name.get()));
        stub.send("{\"type\":\"revealedHoleCards\",\"ranking\":{\"type\":\"ranking\",\"winningCards\":[\"Qs\"]}}");
        // The winning cards come from the nested ranking object.
        waitFor(() -> client.winningCards.get().length == 1);
        stub.send("{\"type\":\"playerActed\",\"unlockDeal\":false}");
        // playerActed with unlockDeal false clears dealUnlocked again.
        waitFor(() -> !client.dealUnlocked.getBoolean());
    }

    @Test
    public void actionsGoOutOnlyWhileConnected() throws Exception {
        client.setPlayerName("Ann");
        // The name set while disconnected is kept in preferences under PLAYER_NAME.
        assertEquals("Ann", client.preferences.getString("PLAYER_NAME", null));
        connect();
        // A name stored before connecting is not sent as setName when the connection opens.
        assertTrue(sentTypes().isEmpty());

        client.setPlayerName("Bob");
        client.fold();
        client.undoFold();
        client.revealHoleCards();
        client.undoRevealHoleCards();
        client.dealCards(2);
        // A protocol message can also be sent directly; it reaches the server as
        // backgroundStateChanged.
        client.send(new BackgroundStateChanged(true));
        client.leaveTable();
        // leaveTable also ends the connection, so the wait needs state 4 and the leaveTable
        // message.
        waitFor(() -> client.connectionState.get() == 4 && sentTypes().contains("leaveTable"));
        assertEquals("Bob", stub.await("setName", 1000).get("name").getAsString());

        client.fold();
        // The sleep gives a late fold time to arrive; a list ending at leaveTable shows it was
        // dropped while disconnected.
        Thread.sleep(200);
        // The list also shows that messages go out in the order they were called.
        assertEquals(Arrays.asList("setName", "fold", "undoFold", "revealHoleCards", "undoRevealHoleCards",
                "dealCards", "backgroundStateChanged", "leaveTable"), sentTypes());
    }

    @Test
    public void disconnectAndReconnect() throws Exception {
        // Threads alive before this test's connections are left out of the read-loop check below.
        Set<Thread> earlier = Thread.getAllStackTraces().keySet();
        connect();
        // Subscribed after connect, so only the disconnect's states are recorded.
        client.connectionState.subscribe(states::add);
        client.disconnect();
        waitFor(() -> client.connectionState.get() == 4
                && events.stream().anyMatch(e -> e instanceof DisconnectedEvent));
        assertEquals(Arrays.asList(3, 4), states);
        // The closed connection's read loop ends instead of spinning on the closed TLS engine.
        waitFor(() -> Thread.getAllStackTraces().entrySet().stream().noneMatch(t -> !earlier.contains(t.getKey())
                && Arrays.stream(t.getValue()).anyMatch(frame -> frame.getMethodName().equals("interruptableRun"))));

        // A closed client can connect again.
        connect();
        // Calling connect while connected opens a third connection that replaces this one.
        WebSocket old = client.webSocket;
        int acks = acks();
        client.connect();
        // A connection sets state 2 before it posts its ConnectedEvent: wait for the third
        // connection's event and its ack.
        waitFor(() -> client.webSocket != old && acks() > acks
                && events.stream().filter(e -> e instanceof ConnectedEvent).count() == 3);

        events.clear();
        // A close report for a socket the client no longer holds is ignored: the state stays 2 and
        // no DisconnectedEvent is posted.
        client.onConnectionClosed(old);
        // The looper is idled so any delivery posted for the close would have run before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, (int) client.connectionState.get());
        assertTrue(events.isEmpty());
    }

    @Test
    public void settingsAreAppliedToTheOpenSocket() throws Exception {
        connect();
        // The socket is kept from before the settings arrive, so the asserts show settings applied
        // to the already open connection.
        Socket socket = ((SocketBoundWebSocket) client.webSocket).socket;
        // tcp_keepalive arrives as the text "true" while the timing values are numbers.
        stub.send("{\"type\":\"settings\",\"settings\":{\"tcp_keepalive\":\"true\",\"tcp_keepidle\":30,\"tcp_keepintvl\":5}}");
        // clientSettings stays null until the first settings message.
        waitFor(() -> client.clientSettings != null);
        assertTrue(socket.getKeepAlive());

        // A second message turns keep-alive off on the same socket, and the extra tcp_delayed_ack
        // key leaves the connection at state 2.
        stub.send("{\"type\":\"settings\",\"settings\":{\"tcp_keepalive\":\"false\",\"tcp_delayed_ack\":true}}");
        waitFor(() -> !client.clientSettings.isKeepaliveEnabled());
        assertFalse(socket.getKeepAlive());
        assertEquals(2, (int) client.connectionState.get());
    }

    @Test
    public void deviceIdAndPlayerNameSurviveARestart() {
        client.setPlayerName("Carol");
        // The second service builds a new client, which must read the device id and name kept by
        // the first.
        PokerClient second = startService().client;
        // tearDown only unregisters the first client, so the second is unregistered here.
        ViewUtils.dispatcher.unregister(second);

        assertNotSame(client, second);
        assertEquals(client.deviceId, second.deviceId);
        assertEquals("Carol", second.playerName.get());
    }

    @Test
    public void unknownTypeAndTrailingTextAreDropped() throws Exception {
        connect();
        int acks = acks();
        stub.send("{\"type\":\"noSuchMessage\"}");
        // Text after the JSON object makes this dealCards count as malformed; hand 5 never shows
        // up.
        stub.send("{\"type\":\"dealCards\",\"handID\":5,\"cards\":[\"Ah\",\"Kd\"]} trailing");
        stub.send("{\"type\":\"dealCards\",\"handID\":6,\"cards\":[\"Ah\",\"Kd\"]}");
        // Exactly one new ack means only the well-formed dealCards was acknowledged.
        waitFor(() -> client.handId.getInt() == 6 && acks() == acks + 1);
        // The sleep lets any late ack arrive before the exact count is checked.
        Thread.sleep(200);

        assertEquals(acks + 1, acks());
        // The unknown and malformed messages do not close the connection.
        assertEquals(2, (int) client.connectionState.get());
    }
}
