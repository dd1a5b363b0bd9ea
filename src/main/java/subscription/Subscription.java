package subscription;

/** What {@code Observable.subscribe} returns: ends that one subscription. */
public interface Subscription {
    void unsubscribe();
}
