/*
 * Hosts the app's fragments and ties the poker service, the event dispatcher and Bluetooth LE
 * scanning to the activity lifecycle. onCreate installs fonts and a crash handler, starts and
 * binds PokerAppService, registers this activity's @Subscribe handlers, shows the welcome screen
 * and creates the scanner singleton; onDestroy undoes the binding and registration and stops the
 * scanner. currentFragment decides how back presses and disconnects are handled. wasScanning
 * carries whether scanning was running from onPause to onResume, so the scan is torn down on pause
 * and rebuilt on resume only when it had been active.
 */
package com.galvaro.activities;

import com.squareup.otto.Subscribe;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.dralerix.client.protocol.BackgroundStateChanged;
import com.dralerix.client.protocol.ClientUpdateRequired;
import com.galvaro.R;
import com.galvaro.services.PokerAppService;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import app.client.PokerClient;

import app.lobby.BusFragment;
import app.lobby.LobbyFragment;
import app.lobby.MainServiceConnection;
import app.lobby.WelcomeFragment;

import app.ui.MainThreadDispatcher;
import app.ui.SoundPlayer;
import app.ui.ViewUtils;

import bluetooth.scan.DeviceScanner;
import bluetooth.scan.GattDeviceScanner;
import bluetooth.scan.LeDeviceScanner;

import events.DisconnectedEvent;

public class MainActivity extends AppCompatActivity {
    public MainThreadDispatcher bus;
    /**
     * Set in onCreate, either to a new WelcomeFragment or to the fragment restored in the content
     * container; onBackPressed and onDisconnected branch on its type, and null is a case
     * onDisconnected ignores.
     */
    public Fragment currentFragment;
    public PokerClient client;
    public Handler handler;
    public SoundPlayer soundPlayer;

    /**
     * Written in onPause, read and reset to false in onResume, so a resume that follows a pause
     * without an active scan never starts one.
     */
    public boolean wasScanning = false;
    public ServiceConnection serviceConnection;

    public MainActivity() {
        // The welcome layout is handed to AppCompatActivity as the content layout.
        super(R.layout.welcome);
    }

    @Override
    public void attachBaseContext(Context newBase) {
        // Wrapping the base context with ViewPump is what lets the Calligraphy interceptor
        // installed in onCreate change views as they are inflated.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * A BusFragment can block back navigation: the press is dropped unless its onBackPressed
     * returns true. Any other fragment always goes back.
     */
    @Override
    public void onBackPressed() {
        Fragment f = currentFragment;
        if (f instanceof BusFragment) {
            BusFragment bf = (BusFragment) f;
            if (bf.onBackPressed()) {
                getOnBackPressedDispatcher().onBackPressed();
            }
        } else {
            getOnBackPressedDispatcher().onBackPressed();
        }
    }

    @Subscribe
    public void onClientUpdateRequired(ClientUpdateRequired event) {
        // The client is disconnected before the dialog appears, so no more traffic flows while the
        // user is told to update.
        client.disconnect();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.client_update_required_title);
        builder.setMessage(getString(R.string.client_update_required_message));
        builder.setNegativeButton(R.string.client_update_required_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String appPackageName = getPackageName();
                try {
                    // The market: scheme opens the store app; when no activity handles it,
                    // ActivityNotFoundException falls back to the same package page over https in
                    // a browser.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (android.content.ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            }
        });
        builder.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Install the default font through a Calligraphy interceptor
        CalligraphyConfig config = new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/superclarendon_light.otf")
                .setFontAttrId(R.attr.fontPath).build();
        ViewPump.init(ViewPump.builder().addInterceptor(new CalligraphyInterceptor(config)).build());

        // The previous default handler is captured before being replaced, so a crash first stops
        // scanning and is then passed on; if there was no previous handler the exception goes no
        // further.
        final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                DeviceScanner scanner = DeviceScanner.getInstance();
                if (scanner != null) {
                    scanner.stopScanning();
                }

                if (previousHandler != null) {
                    previousHandler.uncaughtException(t, e);
                }
            }
        });

        super.onCreate(savedInstanceState);

        soundPlayer = SoundPlayer.getInstance(getAssets());
        // The no-argument Handler binds to the looper of the calling thread, here the main thread.
        handler = new Handler();

        bus = ViewUtils.dispatcher;
        // Registration makes onClientUpdateRequired and onDisconnected receive events; onDestroy
        // unregisters.
        bus.register(this);

        Intent serviceIntent = new Intent(MainActivity.this, PokerAppService.class);
        // Starting the service keeps it alive beyond this binding; bindService with flags 0 (no
        // BIND_AUTO_CREATE) does not create the service itself and relies on this start call.
        startService(serviceIntent);

        serviceConnection = new MainServiceConnection(MainActivity.this);
        bindService(serviceIntent, serviceConnection, 0);

        currentFragment = new WelcomeFragment();

        // The welcome fragment is added only on a fresh start. On recreation the fragment manager
        // restores the fragments it already had, and the one on screen is current.
        if (savedInstanceState == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setReorderingAllowed(true);
            ft.replace(android.R.id.content, currentFragment);
            ft.commit();
        } else {
            // This may be null if nothing was restored into the content container, a case
            // onDisconnected treats as a no-op.
            currentFragment = getSupportFragmentManager().findFragmentById(android.R.id.content);
        }

        Context baseContext = getBaseContext();

        // Replace the title with the custom action bar view
        ActionBar actionBar = getSupportActionBar();
        // Only the DISPLAY_SHOW_TITLE bit is cleared by the mask; the other display options keep
        // their values.
        actionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_TITLE);
        Context context = actionBar.getThemedContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View content = inflater.inflate(R.layout.actionbar_view, null, false);
        actionBar.setCustomView(content);
        actionBar.show();

        synchronized(DeviceScanner.class) {
            // Each onCreate replaces the scanner singleton, under the class lock, with one bound
            // to this activity instance and the base context.
            DeviceScanner.instance = new LeDeviceScanner(baseContext, MainActivity.this);
        }

    }

    @Override
    public void onDestroy() {
        // This releases the binding and the bus registration made in onCreate. The scanner is
        // shut down, and its state receiver released, after super.onDestroy.
        unbindService(serviceConnection);
        bus.unregister(this);

        super.onDestroy();
        DeviceScanner scanner = DeviceScanner.getInstance();
        if (scanner != null) {
            scanner.stopScanning();
        }
        // The state receiver is unregistered only for a GattDeviceScanner that actually holds one,
        // through the scanner's own context.
        if (scanner instanceof GattDeviceScanner && ((GattDeviceScanner) scanner).stateReceiver != null) {
            scanner.context.unregisterReceiver(((GattDeviceScanner) scanner).stateReceiver);
        }
    }

    /**
     * With a WelcomeFragment current, a dialog appears only when no Wi-Fi network is reported
     * connected; with a LobbyFragment current, the app navigates back and offers to reconnect; any
     * other fragment, or null, gets no reaction.
     */
    @Subscribe
    public void onDisconnected(DisconnectedEvent event) {
        Fragment f = currentFragment;

        if (f == null) {

        } else if (f instanceof WelcomeFragment) {
            ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (wifi == null || !wifi.isConnected()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.no_wifi_title);
                builder.setMessage(getString(R.string.no_wifi_message));
                builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.show();
            }
        } else if (f instanceof LobbyFragment) {
            // This goes through the BusFragment gate in onBackPressed, so a lobby that refuses
            // back stays on screen, yet the connection-lost dialog is still shown.
            onBackPressed();

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.connection_lost_title);
            builder.setMessage(getString(R.string.connection_lost_message));
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.setPositiveButton(R.string.reconnect, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Reconnecting reuses the same client; when the connection is made the
                    // service's listener posts ConnectedEvent and authenticates.
                    client.connect();
                }
            });
            builder.show();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Read before the teardown below, which sets started to false and would otherwise make
        // this always false.
        wasScanning = DeviceScanner.getInstance().isBluetoothEnabled() && DeviceScanner.getInstance().started;

        if (client != null) {
            client.send(new BackgroundStateChanged(true));
        }

        // Stop scanning while the activity is in the background
        if (DeviceScanner.getInstance().isBluetoothEnabled() && DeviceScanner.getInstance().started) {
            DeviceScanner scanner = DeviceScanner.getInstance();
            // Pending poll and assign runs are removed before disconnecting, so a queued run
            // cannot start work again on a scan being shut down.
            scanner.handler.removeCallbacks(scanner.pollTask);
            scanner.handler.removeCallbacks(scanner.assignTask);
            scanner.disconnectAll();
            scanner.clearDevices(false);
            scanner.started = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (client != null) {
            client.send(new BackgroundStateChanged(false));
        }

        // Restart scanning if it was running before the pause
        if (wasScanning && DeviceScanner.getInstance().isBluetoothEnabled()) {
            DeviceScanner scanner = DeviceScanner.getInstance();
            // The inner test also needs the scanner to be stopped, so a scan that is already
            // running is not torn down and restarted.
            if (scanner.isBluetoothEnabled() && !scanner.started) {
                scanner.handler.removeCallbacks(scanner.pollTask);
                scanner.handler.removeCallbacks(scanner.assignTask);
                scanner.disconnectAll();
                scanner.clearDevices(false);
                scanner.startScan();
                // Running pollTask directly makes the first poll happen now rather than after a
                // delay.
                scanner.pollTask.run();

                scanner.started = true;
            }
        }
        wasScanning = false;
    }

}
