package app.lobby;

import android.content.ComponentName;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.fragment.app.Fragment;

import app.client.TableClient;

import bus.AnnotatedHandlerFinder;
import bus.Bus;
import bus.EventHandler;
import bus.EventProducer;

import com.galvaro.activities.MainActivity;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import subscriptions.SubscriptionGroup;

/**
 * A fragment that ties itself to the hosting activity's event bus and records itself as the
 * activity's current fragment.
 */
public class BusFragment extends Fragment {
    public boolean layoutReady = false;
    public final SubscriptionGroup eventBus = new SubscriptionGroup(1);

    @Override
    public void F() {
        D = true;
        eventBus.clear();
    }

    @Override
    public void G() {
        D = true;
    }

    /**
     * Unregisters this fragment's producers and handlers from the activity bus. It then clears
     * currentFragment only if it still points here.
     */
    @Override
    public void I() {
        D = true;
        MainActivity activity = getMainActivity();
        Bus bus = activity.activityHolder;
        if (bus != null) {
            bus.enforcer.enforce(bus);
            for (Map.Entry<Class<?>, EventProducer> entry : ((HashMap<Class<?>, EventProducer>)((AnnotatedHandlerFinder) bus.handlerFinder).findAllProducers(this)).entrySet()) {
                Class<?> eventType = entry.getKey();
                EventProducer producer = bus.producersByType.get(eventType);
                EventProducer foundProducer = entry.getValue();

                // Each producer found on this class must be the one the bus holds. Otherwise the
                // fragment was never registered and this throws.
                if (foundProducer == null || !foundProducer.equals(producer)) {
                    throw new IllegalArgumentException(
                            "Missing event producer for an annotated method. Is " + getClass()
                                    + " registered?");
                }

                // The removed producer is flagged invalid as well as dropped from the map.
                EventProducer remove = bus.producersByType.remove(eventType);
                remove.valid = false;
            }

            for (Map.Entry<Class<?>, Collection<EventHandler>> entry : ((HashMap<Class<?>, Collection<EventHandler>>)((AnnotatedHandlerFinder) bus.handlerFinder).findAllSubscribers(this)).entrySet()) {
                Class<?> eventType = entry.getKey();
                Set<EventHandler> eventMethods = bus.handlersByType.get(eventType);
                Collection<EventHandler> foundHandlers = entry.getValue();

                // All handlers found must be in the bus set, so unregistering twice throws.
                if (eventMethods == null || !eventMethods.containsAll(foundHandlers)) {
                    throw new IllegalArgumentException(
                            "Missing event handler for an annotated method. Is " + getClass() + " registered?");
                }

                // Only this fragment's handlers are flagged invalid, because the set is shared
                // with other subscribers.
                for (EventHandler foundHandler : eventMethods) {
                    if (foundHandlers.contains(foundHandler)) {
                        foundHandler.valid = false;
                    }
                }

                eventMethods.removeAll(foundHandlers);
            }

        }

        // Left alone if another fragment has already taken the slot.
        if (activity.currentFragment == this) {
            activity.currentFragment = null;
        }
    }

    /**
     * Registers with the bus only when one exists, but always claims currentFragment.
     */
    @Override
    public void K() {
        D = true;
        Bus bus = getMainActivity().activityHolder;
        if (bus != null) {
            bus.register(this);
        }

        MainActivity activity = getMainActivity();
        activity.currentFragment = this;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The listener removes itself after the first global layout, so onLayoutReady runs once
        // per created view.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutListener());
    }

    public TableClient getClient() {
        return getMainActivity().client;
    }

    public Handler getHandler() {
        return getMainActivity().handler;
    }

    public MainActivity getMainActivity() {
        return (MainActivity) h();
    }

    public void onLayoutReady() {
        layoutReady = true;
    }

    public void onServiceBound(ComponentName name, IBinder service) {

    }

    public boolean onBackPressed() {
        return true;
    }

    public class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        @Override
        public void onGlobalLayout() {
            F.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            onLayoutReady();
        }

    }

}
