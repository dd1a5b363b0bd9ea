package events;

/** Posted on the bus when the connection to the game server is open. */
public class ConnectedEvent {
}
