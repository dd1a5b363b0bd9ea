/*
 * Owns the single PokerClient and keeps it running as a sticky started service. onCreate builds
 * the client once from a stable device identifier and device details, prepares a listener that
 * posts ConnectedEvent and sends Authenticate on connection, and attaches the shared
 * ClientDelegate. onStartCommand installs that listener, so authentication after connecting
 * depends on the service having been started, not only bound. LocalBinder hands callers in the
 * same process the service instance directly.
 */
package com.galvaro.services;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.dralerix.client.protocol.Authenticate;
import com.dralerix.client.protocol.Device;

import java.util.Locale;
import java.util.UUID;

import app.client.ClientListener;
import app.client.PokerClient;
import app.client.TableClient;
import app.client.TableUtils;

import events.ConnectedEvent;

import ui.ClientDelegate;
import app.ui.ViewUtils;

import app.util.ViewHelper;

public class PokerAppService extends Service {
    public final IBinder binder = new LocalBinder();
    public PokerClient client = null;
    public ClientListener connectListener;

    public SharedPreferences getSettings() {
        // Settings live in the private preferences file named "settings", which also stores the
        // device identifier.
        return getBaseContext().getSharedPreferences("settings", MODE_PRIVATE);
    }

    public class LocalBinder extends Binder {
        public PokerAppService getService() {
            return PokerAppService.this;
        }
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        synchronized (this) {
            // Creation runs under the service's lock and only when no client exists, so the client
            // built here stays the one in use.
            if (client == null) {

                // The screen-size class large or xlarge passes 1, and smaller sizes pass 0.
                client = new PokerClient(new ViewHelper(), getDeviceIdentifier(getSettings()),
                        getSettings(), Build.MODEL, "Android", Build.VERSION.RELEASE, 2,
                        (getBaseContext().getResources().getConfiguration().screenLayout
                                & Configuration.SCREENLAYOUT_SIZE_MASK)
                                >= Configuration.SCREENLAYOUT_SIZE_LARGE ? 1 : 0);
            }
        }

        connectListener = new ClientListener() {
            @Override
            public void onConnected() {
                // Deliver the event on the main thread
                ViewUtils.dispatcher.postToMainThread(new ConnectedEvent());

                PokerClient c = client;

                // The role name is lowercased with Locale.ENGLISH so the device's default locale
                // cannot change the letters, as the Turkish dotless i would.
                c.send(new Authenticate(
                        TableUtils.roleName(c.role).toLowerCase(Locale.ENGLISH),
                        new Device(c.deviceId, c.deviceModel, c.playerName.value, c.model, c.systemName,
                                c.systemVersion, c.userInterfaceIdiom)));
            }
        };

        TableClient tableClient = client;
        // Double-checked creation under the class lock leaves one ClientDelegate shared by every
        // client this service attaches it to.
        if (ClientDelegate.instance == null) {
            synchronized (ClientDelegate.class) {
                if (ClientDelegate.instance == null) {
                    ClientDelegate.instance = new ClientDelegate();
                }
            }
        }
        tableClient.delegate = ClientDelegate.instance;
    }

    @Override
    public int onStartCommand(Intent i, int flags, int startId) {
        client.listener = connectListener;

        // START_STICKY asks the system to recreate the service after it is killed, and
        // onStartCommand then installs the listener again.
        return START_STICKY;
    }

    /**
     * The first call stores a random UUID under DEVICE_ID with a synchronous commit; every call
     * returns a name-based UUID derived from that stored string, so the value is stable across
     * launches but differs from what is stored.
     */
    private String getDeviceIdentifier(SharedPreferences prefs) {
        String str = prefs.getString("DEVICE_ID", null);
        if (str == null) {
            str = UUID.randomUUID().toString();
            prefs.edit().putString("DEVICE_ID", str).commit();
        }
        return UUID.nameUUIDFromBytes(str.getBytes()).toString();
    }
}
