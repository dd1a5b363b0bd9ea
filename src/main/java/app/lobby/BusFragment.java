/*
 * Base fragment for screens hosted by MainActivity. While resumed it is registered on the
 * activity's Otto bus and set as the activity's currentFragment. It also exposes the activity's
 * client and handler. A one-shot global layout listener calls onLayoutReady after the first layout
 * pass, and subclasses override onLayoutReady, onServiceBound and onBackPressed.
 */
package app.lobby;

import android.content.ComponentName;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.fragment.app.Fragment;

import app.client.TableClient;

import com.squareup.otto.Bus;

import com.galvaro.activities.MainActivity;


import subscriptions.SubscriptionGroup;

public class BusFragment extends Fragment {
    public boolean layoutReady = false;
    /**
     * Cleared in onDestroyView, so subscriptions live no longer than the fragment's view.
     */
    public final SubscriptionGroup subscriptionGroup = new SubscriptionGroup(1);

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        subscriptionGroup.clear();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Unregisters this fragment from the activity bus. It then clears currentFragment only if it
     * still points here.
     */
    @Override
    public void onPause() {
        super.onPause();
        MainActivity activity = getMainActivity();
        // The bus may be null, and then registration is skipped here and in onResume.
        Bus bus = activity.bus;
        if (bus != null) {
            bus.unregister(this);
        }

        if (activity.currentFragment == this) {
            activity.currentFragment = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Bus bus = getMainActivity().bus;
        if (bus != null) {
            bus.register(this);
        }

        MainActivity activity = getMainActivity();
        // MainServiceConnection reads this to forward onServiceBound to the visible fragment.
        activity.currentFragment = this;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // A new listener is added for each created view, so onLayoutReady runs again after every
        // view recreation.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutListener());
    }

    public TableClient getClient() {
        return getMainActivity().client;
    }

    public Handler getHandler() {
        return getMainActivity().handler;
    }

    public MainActivity getMainActivity() {
        // The cast throws if the host is not a MainActivity, and the result is null while the
        // fragment is detached.
        return (MainActivity) getActivity();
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
            // The listener removes itself before calling onLayoutReady, so it fires once per
            // listener.
            getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
            onLayoutReady();
        }

    }

}
