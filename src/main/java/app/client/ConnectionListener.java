package app.client;

/**
 * The owner of a web socket, told of its events.
 */
public interface ConnectionListener {
}
