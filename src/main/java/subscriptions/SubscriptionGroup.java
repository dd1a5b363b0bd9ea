package subscriptions;

import java.util.ArrayList;
import java.util.List;

import subscription.Subscription;

/** Holds subscriptions so that they can be ended together. */
public class SubscriptionGroup {
    private final List<Subscription> subscriptions;

    public SubscriptionGroup(int capacity) {
        subscriptions = new ArrayList<>(capacity);
    }

    public void add(Subscription subscription) {
        subscriptions.add(subscription);
    }

    /** Ends every subscription held and forgets them. */
    public void clear() {
        for (Subscription subscription : subscriptions) {
            subscription.unsubscribe();
        }
        subscriptions.clear();
    }
}
