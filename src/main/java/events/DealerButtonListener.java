package events;

/** Told when the dealer button was dragged to a new place. */
public interface DealerButtonListener {
    void dealerButtonMoved();
}
