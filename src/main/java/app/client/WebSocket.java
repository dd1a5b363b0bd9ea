package app.client;

/**
 * A connection to the game server, as the client holds it.
 */
public interface WebSocket {
}
