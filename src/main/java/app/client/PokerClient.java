/*
 * Connects a table client to a game server over a TLS WebSocket, turns protocol messages into JSON
 * and back, and reacts to server events delivered through Subscribe handlers. Outgoing actions are
 * serialized with the shared Gson instance and written only while connectionState holds 2.
 * Incoming JSON is mapped to a Message subclass by its "type" field in parseMessage. connect,
 * disconnect, onConnectionClosed, onReceivedClientSettings and send all synchronize on
 * connectionState, so state changes, the current webSocket and reconnectPending are read and
 * written under one monitor. A close that arrives while reconnectPending is true starts a fresh
 * connect, which is how a connect requested during states 2 or 3 gets completed.
 */
package app.client;

import com.squareup.otto.Subscribe;

import android.content.SharedPreferences;
import android.os.Build;

import events.DisconnectedEvent;
import observable.Observable;
import app.ui.ViewUtils;

import app.util.ViewHelper;

import app.websocket.SocketBoundWebSocket;
import app.websocket.SslWebSocketFactory;

import bluetooth.scan.DeviceScanner;

import com.dralerix.client.protocol.ChangedTableSetting;
import com.dralerix.client.protocol.DealCards;
import com.dralerix.client.protocol.DealHighCard;
import com.dralerix.client.protocol.JoinedLobby;
import com.dralerix.client.protocol.JoinedTable;
import com.dralerix.client.protocol.LeftTable;
import com.dralerix.client.protocol.Message;
import com.dralerix.client.protocol.PlayerActed;
import com.dralerix.client.protocol.RedealCards;
import com.dralerix.client.protocol.RevealedHoleCards;
import com.dralerix.client.protocol.RevealedStreet;
import com.dralerix.client.protocol.SetName;
import com.dralerix.client.protocol.Settings;
import com.dralerix.client.protocol.Table;
import com.dralerix.client.protocol.UndidRevealHoleCards;

import com.google.gson.FieldNamingStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.net.Socket;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PokerClient extends TableClient implements ConnectionListener {

    /**
     * Shared by parseMessage and send, so the naming strategy below governs both directions:
     * server keys must match the field names with the prefix stripped.
     */
    public static final Gson gson;

    static {
        // Field names like 'mFieldName' are serialized as 'fieldName'
        final FieldNamingStrategy namingStrategy = new FieldNamingStrategy() {

            @Override
            public String translateName(Field field) {

                // Worked example: "mTableId" has 'T' at index 1, which is upper case, so it
                // becomes "tableId". "model" stays as it is because 'o' is lower case, and a bare
                // "m" stays because its length is 1.
                String name = field.getName();

                // Strip off the 'm' prefix
                if (name.startsWith("m") && name.length() > 1) {
                    char firstChar = name.charAt(1);
                    if (Character.isUpperCase(firstChar)) {
                        name = Character.toLowerCase(firstChar) + name.substring(2);
                    }
                }
                return name;
            }
        };

        gson = new GsonBuilder().setFieldNamingStrategy(namingStrategy).create();
    }

    /**
     * Static instance whose parse method reads one JSON tree for parseMessage.
     */
    public static final ViewHelper jsonParser = new ViewHelper();

    public static final Logger logger = LoggerFactory.getLogger(PokerClient.class);

    public final ViewHelper socketFactory;
    public final SharedPreferences preferences;
    /**
     * onConnectionClosed posts a DisconnectedEvent only when this is non-null.
     */
    public ClientListener listener;

    /**
     * Replaced by connect under the connectionState lock; onConnectionClosed compares against it
     * by identity, so closes reported by an earlier socket change nothing.
     */
    public WebSocket webSocket;

    public final String deviceModel;

    /**
     * Null until the server sends Settings; getSettings falls back to the inherited settings until
     * then.
     */
    public Settings clientSettings;
    public final String model;
    public final String systemName;
    public final String deviceId;
    public final String systemVersion;

    /**
     * Never null: replaced on each lobby join, with an empty array when the message carries no
     * tables.
     */
    public Table[] tables = new Table[0];

    // Connection states: 0 initial, 1 connecting, 2 connected, 3 disconnecting, 4 closed
    public final Observable<Integer> connectionState = Observable.of(0);

    public final int userInterfaceIdiom;

    public final Observable<Boolean> loading = Observable.of(Boolean.FALSE);

    /**
     * Starts empty; the constructor publishes the stored name or the device model.
     */
    public final Observable<String> playerName = Observable.of("");

    /**
     * Set when connect is requested in state 2 or 3, cleared when a new socket is started, and
     * checked in onConnectionClosed to decide whether to reconnect.
     */
    public boolean reconnectPending = false;

    public PokerClient(ViewHelper socketFactory, String deviceId, SharedPreferences preferences,
            String model, String systemName, String systemVersion, int role,
            int userInterfaceIdiom)
    {
        super(role);
        this.socketFactory = socketFactory;
        this.preferences = preferences;
        this.model = model;
        this.systemName = systemName;
        this.systemVersion = systemVersion;
        connectionState.update(0);
        this.userInterfaceIdiom = userInterfaceIdiom;
        String buildModel = Build.MODEL;
        // The device model, or "Android" when it is null, is also the default player name.
        this.deviceModel = buildModel == null ? "Android" : buildModel;
        // Same preference key that setPlayerName writes, so a saved name survives restarts and the
        // device model is only the first-run default.
        playerName.publish(preferences.getString("PLAYER_NAME", this.deviceModel));
        this.deviceId = deviceId;
    }

    /**
     * Example: {"type":"joinedLobby",...} gives "JoinedLobby", which is loaded from Message's own
     * package, checked to be a Message and filled in by gson. An unknown type name throws
     * ClassNotFoundException.
     */
    public static Message parseMessage(String payload) throws ClassNotFoundException {

        StringReader reader = new StringReader(payload);
        JsonElement jsonPayload;
        try {
            JsonReader jsonReader = new JsonReader(reader);
            jsonPayload = jsonParser.parse(jsonReader);
            // Rejects trailing content such as "{}{}". A JSON null payload skips this check but
            // then fails at getAsJsonObject below.
            if (!(jsonPayload instanceof JsonNull) && jsonReader.peek() != JsonToken.END_DOCUMENT) {
                throw new JsonParseException("Did not consume the entire document.");
            }
        } catch (IOException | NumberFormatException e) {
            // I/O and number errors are rethrown as the unchecked JsonParseException, so callers
            // handle one exception type for malformed input.
            throw new JsonParseException(e);
        }
        // Gson throws IllegalStateException here when the top level is not an object.
        JsonObject jsonMessage = jsonPayload.getAsJsonObject();
        // A missing "type" key yields null and a NullPointerException below; an empty string makes
        // substring(0, 1) throw.
        JsonElement type = jsonMessage.get("type");
        String capitalTypeName = type.getAsString().substring(0, 1).toUpperCase() +
                type.getAsString().substring(1);

        String messageClassName = Message.class.getPackage().getName() + "." + capitalTypeName;

        Class<?> rawClass = Message.class.getClassLoader().loadClass(messageClassName);
        // Only classes assignable to Message are deserialized; any other class found in the
        // package is reported as ClassNotFoundException.
        if (!(ViewHelper.isSubclassOf(rawClass, Message.class))) {
            throw new ClassNotFoundException("Class " + messageClassName + " is not a Message");
        }
        return (Message) gson.fromJson(jsonMessage, rawClass);
    }

    @Override
    public void dealCards(int handId) {
        send(new DealCards(handId, null));
    }

    @Override
    public void fold() {
        super.fold();
        // The inherited local fold runs first. send drops the message when not connected, so the
        // local state can change without the server hearing of it.
        send(new Message("fold"));
    }

    @Override
    public Settings getSettings() {
        return clientSettings == null ? settings : clientSettings;
    }

    @Override
    public String getPlayerName() {
        return playerName.value;
    }

    @Override
    public void leaveTable() {
        send(new Message("leaveTable"));
        // The message is sent before the local LeftTable is handled, because onLeftTable calls
        // disconnect, which moves the state to 3, and send would then drop it.
        onLeftTable(new LeftTable(tableId));
    }

    @Override
    public void revealHoleCards() {
        send(new Message("revealHoleCards"));
    }

    @Override
    public void setPlayerName(String name) {
        // The name is published and persisted even when offline. commit writes the preference
        // synchronously before the SetName message is attempted.
        playerName.publish(name);
        preferences.edit().putString("PLAYER_NAME", name).commit();
        send(new SetName(name));
    }

    @Override
    public void undoFold() {
        super.undoFold();
        send(new Message("undoFold"));
    }

    @Override
    public void undoRevealHoleCards() {
        send(new Message("undoRevealHoleCards"));
    }

    /**
     * Outcome by state: 1 does nothing; 2 closes the current socket and marks a reconnect; 0 or 4
     * starts a new socket at once; 3 only marks a reconnect, which onConnectionClosed carries out.
     */
    public void connect() {

        synchronized (connectionState) {

            logger.info("Establishing new connection requested...");

            if (connectionState.get() == 1) {
                logger.info("Already connecting...");
            } else if (connectionState.get() == 2) {
                logger.info("Opening new connection after disconnect....");
                // Once the close completes, onConnectionClosed sees this flag and calls connect
                // again in state 4.
                reconnectPending = true;
                ((SocketBoundWebSocket) webSocket).client.close();
            } else if (connectionState.get() == 0
                    || connectionState.get() == 4) {

                logger.info("Connecting...");
                // State 1 is set before the socket is created, so a second connect call during
                // setup only logs.
                connectionState.update(1);
                reconnectPending = false;
                webSocket = createWebSocket();
                ((SocketBoundWebSocket) webSocket).client.connect();
            } else if (connectionState.get() == 3) {
                logger.info("Connecting when disconnect is completed...");
                reconnectPending = true;
            }
        }
    }

    /**
     * The endpoint URI comes from a system property with a fixed default, and TLS uses the
     * platform default SSLContext. A bad URI or missing algorithm becomes a RuntimeException.
     */
    public final WebSocket createWebSocket() {
        try {
            // The endpoint is the system property galvaro.server.url, else the fixed URL.
            URI uri = new URI(System.getProperty("galvaro.server.url", "wss://game.cardroom.example/websocket"));
            SocketBoundWebSocket webSocket = new SocketBoundWebSocket(uri, this);
            try {
                SSLContext context = SSLContext.getDefault();
                webSocket.client.setWebSocketFactory(new SslWebSocketFactory(webSocket, context));
            } catch (NoSuchAlgorithmException e) {
                logger.error("Should not happen", e);
                throw new RuntimeException("Bad protocol: TLS", e);
            }
            return webSocket;
        } catch (URISyntaxException e) {
            logger.error("Should not happen", e);
            throw new RuntimeException("Bad URI", e);
        }
    }

    /**
     * Acts only in state 2. It stops device scanning and moves to state 3 before the close; calls
     * in any other state are logged and ignored.
     */
    public void disconnect() {
        WebSocket closing = null;
        synchronized (connectionState) {
            if (connectionState.get() == 2) {
                logger.info("Disconnecting");
                DeviceScanner.getInstance().stopScanning();
                connectionState.update(3);
                closing = webSocket;
            } else {
                logger.info("Ignore disconnect because is in connection state " +
                            connectionStateName(connectionState.get()));
            }
        }
        // Closed outside the lock: the socket's thread takes it in onConnectionClosed.
        if (closing != null) {
            ((SocketBoundWebSocket) closing).client.close();
        }
    }

    /**
     * Handles the closing of the given connection.
     *
     * @param webSocket the web socket
     */
    public void onConnectionClosed(WebSocket webSocket) {

        synchronized (connectionState) {
            // Ignores closes from sockets that have already been replaced, so a late close cannot
            // reset the state of the newer connection.
            if (webSocket == this.webSocket) {
                logger.warn("Connection closed while in connection state " +
                        connectionStateName(connectionState.get()));
                connectionState.update(4);
                DeviceScanner.getInstance().stopScanning();
                if (listener != null) {
                    // Publish the disconnect through the dispatcher
                    // Delivered later on the main thread, not while this monitor is held.
                    ViewUtils.dispatcher.postToMainThread(new DisconnectedEvent());
                }
                if (reconnectPending) {
                    logger.info("Trying open new connection when current connection was closed...");
                    // The monitor is re-entrant, so this nested connect runs in state 4 and opens
                    // a new socket.
                    connect();
                }
            }
        }
    }

    /**
     * These overrides only add Subscribe so the bus delivers the messages to this client; the
     * handling itself stays in the inherited methods.
     */
    @Subscribe
    @Override
    public void onChangedTableSetting(ChangedTableSetting msg) {
        super.onChangedTableSetting(msg);
    }

    @Subscribe
    @Override
    public void onDealedCards(DealCards msg) {
        super.onDealedCards(msg);
    }

    @Subscribe
    @Override
    public void onDealedHighCard(DealHighCard msg) {
        super.onDealedHighCard(msg);
    }

    @Subscribe
    public void onJoinedLobby(JoinedLobby msg) {
        tables = msg.getTables() == null ? new Table[0] : msg.getTables();
        // An empty lobby with Bluetooth enabled starts device scanning; joining a table,
        // disconnecting or a close stops it.
        if (tables.length == 0
                && DeviceScanner.getInstance().isBluetoothEnabled()) {
            DeviceScanner.getInstance().start();
        }
        loading.set(true);
    }

    @Subscribe
    @Override
    public void onJoinedTable(JoinedTable msg) {
        super.onJoinedTable(msg);
        loading.set(false);
        DeviceScanner.getInstance().stopScanning();
    }

    @Subscribe
    public void onLeftTable(LeftTable msg) {
        // Also reached directly from leaveTable. The disconnect takes effect only in state 2.
        ready.set(false);
        disconnect();
    }

    @Subscribe
    @Override
    public void onPlayerActed(PlayerActed msg) {
        super.onPlayerActed(msg);
    }

    /**
     * Applies the client settings received from the server to the current connection.
     *
     * @param msg the message with the settings information
     */
    @Subscribe
    public void onReceivedClientSettings(Settings msg) {
        synchronized (connectionState) {
            WebSocket webSocket = this.webSocket;
            if (webSocket != null && msg != null) {
                // Stored only while a socket exists, so settings that arrive with no connection
                // are discarded and getSettings keeps its fallback.
                clientSettings = msg;
                boolean isKeepAliveEnabled = msg.isKeepaliveEnabled();
                int keepAliveIdleInSec = msg.getTcpKeepIdle();
                int keepAliveWaitInSec = msg.getTcpKeepIntvl();
                int keepAliveProbeCount = msg.getTcpKeepCnt();

                // Socket options: level 6 is IPPROTO_TCP; 4, 5, 6 are TCP_KEEPIDLE,
                // TCP_KEEPINTVL, TCP_KEEPCNT and 12 is TCP_QUICKACK
                SocketBoundWebSocket socketBound = (SocketBoundWebSocket) webSocket;
                // The socket field is read under the wrapper's own monitor as well, so it does not
                // change while the keep-alive options are applied.
                synchronized (socketBound) {
                    Socket socket = socketBound.socket;
                    if (socket != null) {
                        try {
                            if (isKeepAliveEnabled) {
                                socket.setKeepAlive(true);
                                socketBound.setSocketOption(socket, 6, 4, keepAliveIdleInSec);
                                socketBound.setSocketOption(socket, 6, 5, keepAliveWaitInSec);
                                socketBound.setSocketOption(socket, 6, 6, keepAliveProbeCount);
                            } else {
                                socket.setKeepAlive(false);
                            }
                        } catch (SocketException e) {
                            // keep-alive settings are applied on a best effort basis
                        }
                    }
                }
                // TCP_QUICKACK is only ever set to 1; a false flag leaves the current value
                // unchanged.
                int delayedAckDisabled = msg.isDelayedAckDisabled() ? 1 : 0;
                Socket socket = socketBound.socket;
                if (socket != null && delayedAckDisabled != 0) {
                    socketBound.setSocketOption(socket, 6, 12, delayedAckDisabled);
                }
                // Applied whether or not a socket is present, with the algorithms recommended by
                // the server.
                socketBound.setCongestionControl(
                        msg.getRecommendedCongestionAvoidanceAlgorithms());
            }
        }
    }

    @Subscribe
    @Override
    public void onRedealCards(RedealCards msg) {
        super.onRedealCards(msg);
    }

    @Subscribe
    @Override
    public void onRevealedHoleCards(RevealedHoleCards msg) {
        super.onRevealedHoleCards(msg);
    }

    @Subscribe
    @Override
    public void onRevealedStreet(RevealedStreet msg) {
        super.onRevealedStreet(msg);
    }

    @Subscribe
    @Override
    public void onUndidRevealHoleCards(UndidRevealHoleCards msg) {
        super.onUndidRevealHoleCards(msg);
    }

    public void send(Message message) {

        // Serialized outside the lock using the runtime class, so subclass fields such as the name
        // in SetName are included.
        String m = gson.toJson(message, message.getClass());
        synchronized (connectionState) {
            // Outside state 2 the message is dropped, not queued.
            if (connectionState.get() == 2) {
                logger.info(String.format("Sending %s\n", m));
                try {
                    ((SocketBoundWebSocket) webSocket).send(m);
                } catch (Exception e) {
                    // Send failures are logged only, and the caller is not told.
                    logger.error("Exception when sending message.", e);
                }
            }
        }
    }
}
