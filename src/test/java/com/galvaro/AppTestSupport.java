package com.galvaro;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.galvaro.activities.MainActivity;
import com.galvaro.services.PokerAppService;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.lobby.WelcomeFragment;
import app.ui.ViewUtils;
import bluetooth.scan.DeviceScanner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import stub.StubGameServer;

/**
 * Runs the app as it runs on a device against the stub game server: the stub on loopback (trusted
 * through the JVM's trust store, its URL in galvaro.server.url), the system's part of starting and
 * binding PokerAppService, and MainActivity launched by Robolectric. Use one per test and close it.
 */
public final class AppTestSupport implements AutoCloseable {
    public static final long TIMEOUT_MS = 10000;

    public final StubGameServer server;
    public final PokerAppService service;
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    private final WelcomeFragment welcome;

    private AppTestSupport(String... tables) throws Exception {
        server = StubGameServer.start(0, tables);
        StubGameServer.trustInThisJvm();
        System.setProperty("galvaro.server.url", server.url());
        Application app = RuntimeEnvironment.getApplication();
        // As on a device, unbinding does not call onServiceDisconnected (that is for a crashed service).
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // The device is on Wi-Fi, as at the table.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        // What the system does for startService and bindService: create, start, hand out the binder.
        service = Robolectric.buildService(PokerAppService.class).create().startCommand(0, 1).get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PokerAppService.class), service.onBind(null));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        waitFor(() -> activity.client != null && activity.currentFragment != null);
        welcome = (WelcomeFragment) activity.currentFragment;
    }

    /** Starts the stub with these tables ("id:Name:seats", "_" is a space) and launches the app. */
    public static AppTestSupport launch(String... tables) throws Exception {
        return new AppTestSupport(tables);
    }

    /** Runs what is due on the main thread (bus posts from the socket thread, layout, animations). */
    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets this much time pass on the main thread's clock, running what falls due. */
    public void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Keeps the main thread running until the condition holds; false after TIMEOUT_MS. */
    public boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            idleFor(20);
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits, keeping the main thread running, for the first message of this type that the app sent. */
    public JsonObject sent(String type) {
        JsonObject[] found = new JsonObject[1];
        waitFor(() -> {
            try {
                return (found[0] = server.await(type, 0)) != null;
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        return found[0];
    }

    /** Number of messages of this type the app has sent so far. */
    public int sentCount(String type) {
        int n = 0;
        for (String m : server.received()) {
            if (m.contains("\"type\":\"" + type + "\"")) {
                n++;
            }
        }
        return n;
    }

    /** The server sends this JSON message to the app. */
    public void serverSends(String json) {
        server.send(json);
    }

    public Fragment top() {
        return activity.currentFragment;
    }

    public <T extends View> T view(int id) {
        return activity.currentFragment.getView().findViewById(id);
    }

    /**
     * Taps Join on the welcome screen with the Bluetooth scan permission granted; waits until the
     * welcome screen has seen the connection (its searching button shakes).
     */
    public void join() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        waitFor(() -> activity.currentFragment.getView().findViewById(R.id.button_join).hasOnClickListeners());
        view(R.id.button_join).performClick();
        waitFor(() -> welcome.shakeAnimator != null && welcome.shakeAnimator.getTarget() == welcome.searchingButton.view);
    }

    /**
     * Closes the app and the stub server; takes what the app registered on its static bus off it, so
     * the next test starts clean.
     */
    @Override
    public void close() {
        controller.pause().stop().destroy();
        for (Object o : new Object[] {activity, service.client, welcome.botClient, DeviceScanner.getInstance()}) {
            try {
                ViewUtils.dispatcher.unregister(o);
            } catch (IllegalArgumentException notRegistered) {
            }
        }
        server.send("close");
        waitFor(() -> service.client.connectionState.get() != 1 && service.client.connectionState.get() != 2);
        server.stop();
    }
}
