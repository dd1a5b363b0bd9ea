package events;

/** Posted on the bus when the connection to the game server is closed. */
public class DisconnectedEvent {
}
