/*
 * Declares one callback with no arguments or result, named for a connection opening.
 */
package app.client;

public interface ClientListener {
    void onConnected();
}
