package ui;

/**
 * The one delegate that every PokerAppService hands to its table client.
 */
public class ClientDelegate {
    public static ClientDelegate instance;
}
