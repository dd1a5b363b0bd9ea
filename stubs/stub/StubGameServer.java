package stub;

// STAND-IN: this is not the real game server. It is a plain, small stand-in, made only so that the
// app's client code can run on this machine (loopback, TLS WebSocket, JSON as the app's
// com.dralerix.client.protocol classes are serialized: "m" prefix dropped, "type" naming the class).
// It answers from what it is sent and its own small state; it plays no poker and ranks no hands.

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.SSLSocketChannel2;
import org.java_websocket.WebSocket;
import org.java_websocket.WebSocketAdapter;
import org.java_websocket.WebSocketImpl;
import org.java_websocket.drafts.Draft;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.*;

/**
 * Stand-in game server. Start: {@code java -cp ... stub.StubGameServer [port] [id:Name:seats ...]};
 * lines read from stdin are sent to all clients as they are ({@code close} closes the connections,
 * {@code sleep MS} waits). Tests: {@link #start}, {@link #port}, {@link #received}, {@link #await},
 * {@link #send}, {@link #stop}, and {@link #trustInThisJvm} before the app connects.
 */
public class StubGameServer extends WebSocketServer {

    /** Keystore, certificate and truststore live here (system property stub.dir to change it). */
    public static final File DIR = new File(System.getProperty("stub.dir",
            new File(System.getProperty("java.io.tmpdir"), "stub-game-server").getPath()));
    public static final File KEYSTORE = new File(DIR, "server.p12");
    public static final File TRUSTSTORE = new File(DIR, "truststore.p12");
    public static final String PASSWORD = "changeit";
    private static final String[] RANKS = {"A", "K", "Q", "J", "T", "9", "8", "7", "6", "5", "4", "3", "2"};
    private static final String[] SUITS = {"c", "d", "h", "s"};

    /** One table: id, name, seat count, settings, and who sits where (seat number = player id). */
    static class Table {
        final String id, name;
        final int seats;
        final JsonObject settings = new JsonObject();
        final Map<Integer, WebSocket> seated = new TreeMap<>();
        int handId;

        Table(String id, String name, int seats) {
            this.id = id;
            this.name = name;
            this.seats = seats;
            settings.addProperty("displaySeatingUI", "true");
            settings.addProperty("setNameAllowed", "true");
            settings.addProperty("deckType", "normal");
        }
    }

    /** What the server keeps of one connection. */
    static class Player {
        String name = "", intent = "join", tableId, deviceId;
        int seat;
        boolean folded, revealed, inBackground;
        int acks;
        String[] cards = new String[0];
    }

    private final Object lock = new Object();
    private final Map<String, Table> tables = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<WebSocket, Player> players = new ConcurrentHashMap<>();
    /** Device id of a player whose connection dropped while seated: the closed connection, whose seat is kept. */
    private final Map<String, WebSocket> dropped = new HashMap<>();
    private final List<String> received = new CopyOnWriteArrayList<>();
    /** Reads handed to the workers and not yet decoded, plus sends under way from other threads. */
    private final AtomicInteger busy = new AtomicInteger();

    private StubGameServer(int port, String... tableSpecs) throws Exception {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        for (String spec : tableSpecs) {
            String[] p = spec.split(":");
            tables.put(p[0], new Table(p[0], p.length > 1 ? p[1].replace('_', ' ') : p[0],
                    p.length > 2 ? Integer.parseInt(p[2]) : 6));
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(load(KEYSTORE), PASSWORD.toCharArray());
        KeyManager[] keyManagers = kmf.getKeyManagers();
        setWebSocketFactory(new DefaultSSLWebSocketServerFactory(SSLContext.getInstance("TLS")) {
            @Override
            public WebSocketImpl createWebSocket(WebSocketAdapter a, List<Draft> d, Socket s) {
                return new WebSocketImpl(a, d) {
                    @Override
                    public void decode(ByteBuffer buf) {
                        try {
                            super.decode(buf);
                        } finally {
                            busy.decrementAndGet();
                        }
                    }
                };
            }

            @Override
            public ByteChannel wrapChannel(SocketChannel channel, SelectionKey key) throws IOException {
                // Java-WebSocket 1.3.0's SSL channel stalls on TLS 1.3 and on a resumed session's
                // short handshake, so: TLS 1.2 only, and a fresh context (nothing to resume) each time.
                SSLEngine engine;
                try {
                    SSLContext context = SSLContext.getInstance("TLS");
                    context.init(keyManagers, null, null);
                    engine = context.createSSLEngine();
                } catch (GeneralSecurityException e) {
                    throw new IOException(e);
                }
                engine.setUseClientMode(false);
                engine.setEnabledProtocols(new String[] {"TLSv1.2"});
                WebSocketImpl conn = (WebSocketImpl) key.attachment();
                // WebSocketServer's selector sets the key back to OP_READ once batch() reports nothing
                // left to write. A worker that queued a reply (the 101 to an upgrade, or an answer)
                // between batch's last look and that reset lost its OP_WRITE, and the reply stayed
                // queued for good. So batch reports work left while a read is still being decoded, or
                // another thread is sending, or something is queued; the reset then undoes no demand.
                return new SSLSocketChannel2(channel, engine, exec, key) {
                    @Override
                    public int read(ByteBuffer dst) throws IOException {
                        int n = super.read(dst);
                        if (n > 0) busy.incrementAndGet(); // the selector hands it to a worker's decode
                        return n;
                    }

                    @Override
                    public int readMore(ByteBuffer dst) throws SSLException {
                        int n = super.readMore(dst);
                        busy.incrementAndGet(); // handed to a worker's decode, whatever it read
                        return n;
                    }

                    @Override
                    public boolean isNeedWrite() {
                        return super.isNeedWrite() || busy.get() > 0 || !conn.outQueue.isEmpty();
                    }

                    @Override
                    public void writeMore() throws IOException {
                        if (super.isNeedWrite()) super.writeMore();
                    }

                    @Override
                    public int write(ByteBuffer src) throws IOException {
                        return busy.get() > 0 ? 0 : super.write(src);
                    }
                };
            }
        });
    }

    /** Starts on loopback; port 0 takes a free port. Tables as "id:Name:seats" ("_" in a name is a space). */
    public static StubGameServer start(int port, String... tableSpecs) throws Exception {
        ensureCertificate();
        StubGameServer server = new StubGameServer(port, tableSpecs);
        server.start();
        // The server binds on its own thread; with port 0, getPort() turns positive once bound.
        for (int i = 0; port == 0 && server.getPort() <= 0 && i < 250; i++) Thread.sleep(20);
        return server;
    }

    public int port() {
        return getPort();
    }

    /** The URL a client uses. */
    public String url() {
        return "wss://127.0.0.1:" + getPort() + "/websocket";
    }

    /** Every message the clients sent, as received (JSON text), oldest first. */
    public List<String> received() {
        return new ArrayList<>(received);
    }

    /** Waits up to timeoutMs for a received message of this type; returns it, or null. */
    public JsonObject await(String type, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            for (String m : received) {
                JsonObject o = parse(m);
                if (o != null && o.has("type") && type.equals(o.get("type").getAsString())) return o;
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    /** Sends a line to every connected client as it is; "close" closes all connections instead. */
    public void send(String line) {
        line = line.trim();
        if (line.isEmpty()) return;
        busy.incrementAndGet();
        try {
            sendNow(line);
        } finally {
            busy.decrementAndGet();
        }
    }

    private void sendNow(String line) {
        if (line.equals("close")) {
            for (WebSocket c : connections()) c.close(1000, "closed by stub");
            return;
        }
        JsonObject o = parse(line);
        String type = o != null && o.has("type") ? o.get("type").getAsString() : "";
        if ((type.equals("addedTable") || type.equals("removedTable")) && o.has("table")) {
            // Keep the lobby in step with the played event, so a later joinTable finds the table.
            JsonObject t = o.getAsJsonObject("table");
            String id = t.get("id").getAsString();
            if (type.equals("addedTable")) tables.put(id, new Table(id, t.has("name") ? t.get("name").getAsString() : id, 6));
            else tables.remove(id);
        }
        if (type.equals("dealCards") && o.has("cards")) {
            // Keep the seated players' hands in step with the played deal, so a returning player gets it back.
            String[] cards = new Gson().fromJson(o.get("cards"), String[].class);
            synchronized (lock) {
                for (Player p : players.values()) {
                    Table t = p.tableId == null ? null : tables.get(p.tableId);
                    if (t == null) continue;
                    if (o.has("handID")) t.handId = o.get("handID").getAsInt();
                    p.cards = cards;
                    p.folded = p.revealed = false;
                }
            }
        }
        for (WebSocket c : connections()) c.send(line);
    }

    public void stop() {
        try {
            super.stop(1000);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        players.put(conn, new Player());
        System.out.println("[stub] open " + conn.getRemoteSocketAddress() + " " + handshake.getResourceDescriptor());
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        // Not on the server's own monitor: WebSocketServer.stop() holds it while it waits for us.
        synchronized (lock) {
            Player p = players.get(conn);
            if (p != null && p.tableId != null && p.deviceId != null) dropped.put(p.deviceId, conn);
            else if (p != null) leave(conn, players.remove(conn));
        }
        System.out.println("[stub] close " + code + " " + reason);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.out.println("[stub] error " + ex);
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        synchronized (lock) {
            handle(conn, message);
        }
    }

    private void handle(WebSocket conn, String message) {
        received.add(message);
        System.out.println("[stub] <- " + message);
        JsonObject in = parse(message);
        Player p = players.get(conn);
        if (in == null || p == null || !in.has("type")) return;
        Table table = p.tableId == null ? null : tables.get(p.tableId);
        switch (in.get("type").getAsString()) {
            case "authenticate": {
                JsonObject device = in.getAsJsonObject("device");
                String deviceId = device != null && device.has("id") ? device.get("id").getAsString() : null;
                // A device that dropped while seated takes its kept seat back on this connection.
                WebSocket old = deviceId == null ? null : dropped.remove(deviceId);
                Player kept = old == null ? null : players.remove(old);
                table = kept == null ? null : tables.get(kept.tableId);
                if (table != null) {
                    p = kept;
                    players.put(conn, p);
                    table.seated.put(p.seat, conn);
                }
                p.deviceId = deviceId;
                if (in.has("intent")) p.intent = in.get("intent").getAsString();
                if (device != null && device.has("playerName")) p.name = device.get("playerName").getAsString();
                if (table != null) {
                    reply(conn, joinedTable(table, p));
                    break;
                }
                JsonArray list = new JsonArray();
                synchronized (tables) {
                    for (Table t : tables.values()) list.add(obj("id", t.id, "name", t.name));
                }
                JsonObject out = obj("type", "joinedLobby");
                out.add("tables", list);
                reply(conn, out);
                break;
            }
            case "joinTable": {
                Table t = tables.get(in.has("id") ? in.get("id").getAsString() : "");
                if (t == null || t.seated.size() >= t.seats && !t.seated.containsValue(conn)) {
                    reply(conn, obj("type", "error", "failed", "join_table", "reason", t == null ? "not_found" : "table_full"));
                    break;
                }
                if (table != null && table != t) leave(conn, p);
                if (!t.seated.containsValue(conn)) {
                    int seat = 1;
                    while (t.seated.containsKey(seat)) seat++;
                    t.seated.put(seat, conn);
                    p.seat = seat;
                    p.tableId = t.id;
                    p.folded = p.revealed = false;
                    p.cards = new String[0];
                    toTable(t, conn, clientMessage("addedClient", t, p));
                }
                reply(conn, joinedTable(t, p));
                break;
            }
            case "setName":
                if (in.has("name")) p.name = in.get("name").getAsString();
                if (table != null) toTable(table, null, clientMessage("updatedClient", table, p));
                break;
            case "backgroundStateChanged":
                p.inBackground = in.has("inBackground") && in.get("inBackground").getAsBoolean();
                if (table != null) toTable(table, null, clientMessage("updatedClient", table, p));
                break;
            case "fold":
            case "undoFold": {
                p.folded = in.get("type").getAsString().equals("fold");
                JsonObject out = obj("type", p.folded ? "folded" : "undidFold");
                out.add("client", client(p));
                if (table != null) toTable(table, null, out); else reply(conn, out);
                break;
            }
            case "revealHoleCards":
            case "undoRevealHoleCards": {
                p.revealed = in.get("type").getAsString().equals("revealHoleCards");
                JsonObject ranking = obj("type", "ranking");
                ranking.add("winningCards", array(p.revealed ? p.cards : new String[0]));
                JsonObject out = obj("type", p.revealed ? "revealedHoleCards" : "undidRevealHoleCards");
                out.add("ranking", ranking);
                if (table != null) toTable(table, null, out); else reply(conn, out);
                break;
            }
            case "leaveTable":
                leave(conn, p);
                reply(conn, obj("type", "leftTable", "id", table != null ? table.id : in.has("id") ? in.get("id").getAsString() : null));
                break;
            case "dealCards": {
                if (table == null || table.seated.isEmpty()) {
                    reply(conn, obj("type", "error", "failed", "deal_cards", "reason", "waitingForPlayers"));
                    break;
                }
                List<String> deck = new ArrayList<>();
                for (String r : RANKS) for (String s : SUITS) deck.add(r + s);
                Collections.shuffle(deck);
                table.handId++;
                int next = 0;
                for (WebSocket c : table.seated.values()) {
                    Player q = players.get(c);
                    q.cards = new String[] {deck.get(next++), deck.get(next++)};
                    q.folded = q.revealed = false;
                    JsonObject out = obj("type", "dealCards");
                    out.addProperty("handID", table.handId);
                    out.add("cards", array(q.cards));
                    reply(c, out);
                }
                break;
            }
            case "ack":
                p.acks++;
                break;
            default:
                break;
        }
    }

    private JsonObject joinedTable(Table t, Player p) {
        JsonObject out = obj("type", "joinedTable", "id", t.id, "name", t.name, "role", p.intent,
                "gameState", t.handId > 0 ? "dealt" : "awaiting_deal",
                "pocketCardState", p.folded ? "folded" : p.revealed ? "revealed" : "hidden");
        out.addProperty("playerID", p.seat);
        out.addProperty("isHost", "host".equals(p.intent));
        out.addProperty("handID", t.handId);
        out.add("cards", array(p.cards));
        JsonArray clients = new JsonArray();
        for (WebSocket c : t.seated.values()) clients.add(client(players.get(c)));
        out.add("clients", clients);
        out.add("settings", t.settings);
        return out;
    }

    private void leave(WebSocket conn, Player p) {
        Table t = p.tableId == null ? null : tables.get(p.tableId);
        if (t != null && t.seated.remove(p.seat, conn)) toTable(t, conn, clientMessage("removedClient", t, p));
        p.tableId = null;
        p.seat = 0;
    }

    private JsonObject client(Player p) {
        JsonObject c = obj("name", p.name, "role", p.intent, "state", p.inBackground ? "background" : "active");
        c.addProperty("id", p.seat);
        return c;
    }

    private JsonObject clientMessage(String type, Table t, Player p) {
        JsonObject o = obj("type", type, "id", t.id);
        o.add("client", client(p));
        return o;
    }

    /** Sends to everyone seated at the table except {@code except} (null: everyone). */
    private void toTable(Table t, WebSocket except, JsonObject message) {
        for (WebSocket c : t.seated.values()) if (c != except) reply(c, message);
    }

    private void reply(WebSocket conn, JsonObject message) {
        String text = message.toString();
        System.out.println("[stub] -> " + text);
        if (conn.isOpen()) conn.send(text);
    }

    private static JsonObject obj(String... keyValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keyValues.length; i += 2) o.addProperty(keyValues[i], keyValues[i + 1]);
        return o;
    }

    private static JsonArray array(String[] values) {
        JsonArray a = new JsonArray();
        for (String v : values) a.add(v);
        return a;
    }

    private static JsonObject parse(String text) {
        try {
            JsonElement e = JsonParser.parseString(text);
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Makes the self-signed certificate for 127.0.0.1/localhost with keytool, and its truststore, if missing. */
    public static synchronized void ensureCertificate() throws Exception {
        if (KEYSTORE.exists() && TRUSTSTORE.exists()) return;
        DIR.mkdirs();
        KEYSTORE.delete();
        TRUSTSTORE.delete();
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1,dns:localhost",
                "-keystore", KEYSTORE.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD, "-keypass", PASSWORD)
                .redirectErrorStream(true).start();
        String out = new String(keytool.getInputStream().readAllBytes());
        if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed: " + out);
        // The truststore holds only the certificate (what keytool -exportcert/-importcert would do).
        KeyStore keys = load(KEYSTORE), trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("stub", keys.getCertificate("stub"));
        try (OutputStream os = new FileOutputStream(TRUSTSTORE)) {
            trust.store(os, PASSWORD.toCharArray());
        }
    }

    private static KeyStore load(File store) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        return ks;
    }

    /**
     * For an in-process client: sets javax.net.ssl.trustStore/-Password/-Type to the stub's truststore
     * and makes SSLContext.getDefault() a context that trusts it (also if the default was made before).
     */
    public static void trustInThisJvm() throws Exception {
        ensureCertificate();
        System.setProperty("javax.net.ssl.trustStore", TRUSTSTORE.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        SSLContext.setDefault(trustContext());
    }

    private static SSLContext trustContext() throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(load(TRUSTSTORE));
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, tmf.getTrustManagers(), null);
        return context;
    }

    /** Manual start: [port] [id:Name:seats ...]; then stdin lines are sent to the clients. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        StubGameServer server = start(port, Arrays.copyOfRange(args, Math.min(1, args.length), args.length));
        System.out.println("[stub] STAND-IN game server at " + server.url() + " tables " + server.tables.keySet());
        System.out.println("[stub] app JVM: -Dgalvaro.server.url=" + server.url() + " -Djavax.net.ssl.trustStore=" + TRUSTSTORE
                + " -Djavax.net.ssl.trustStorePassword=" + PASSWORD + " -Djavax.net.ssl.trustStoreType=PKCS12");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.startsWith("sleep ")) Thread.sleep(Long.parseLong(line.substring(6).trim()));
            else server.send(line);
        }
        // Input ended: keep serving until killed.
        Thread.currentThread().join();
    }
}
