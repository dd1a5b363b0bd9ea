/*
 * Binds MainActivity to the poker service. On connect it copies the service's client into the
 * activity and, if a BusFragment is current, calls its onServiceBound. On disconnect it unbinds
 * itself.
 */
package app.lobby;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.fragment.app.Fragment;

import com.galvaro.activities.MainActivity;
import com.galvaro.services.PokerAppService;

public class MainServiceConnection implements ServiceConnection {
    public final MainActivity activity;

    public MainServiceConnection(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The binder must be PokerAppService's LocalBinder, or this cast throws.
        activity.client = ((PokerAppService.LocalBinder) service).getService().client;

        Fragment fragment = activity.currentFragment;
        // currentFragment is null whenever no BusFragment is resumed, since BusFragment clears it
        // in onPause. A connection made then reaches no fragment.
        if (fragment != null && (fragment instanceof BusFragment)) {
            BusFragment bf = (BusFragment) fragment;
            bf.onServiceBound(name, service);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        activity.unbindService(this);
    }
}
