/*
 * Robolectric tests that launch MainActivity through AppTestSupport and drive it with clicks,
 * permission results, lifecycle calls and JSON lines pushed from the test server. Each test
 * asserts on the fragment on top, the latest dialog, the client's connection state number and the
 * messages the server received. Each launch sits in try-with-resources, so the harness is closed
 * when its block ends. Most checks poll with waitFor, because server traffic reaches the screen
 * only after the main looper runs. The three helpers read a dialog's text and the lobby's row
 * names for these checks.
 */
package com.galvaro.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.galvaro.AppTestSupport;
import com.galvaro.R;
import com.galvaro.services.PokerAppService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.lobby.LobbyFragment;
import app.lobby.PlayerFragment;
import app.lobby.WelcomeFragment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** MainActivity and its welcome and lobby screens against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The Robolectric application; shadowOf(app) exposes started services, bound connections,
     * granted permissions and activity resolution for the checks below.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Null when no dialog has been shown yet; tests compare the returned instance by identity to
     * tell that a new dialog appeared.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Builds every row from the adapter rather than reading visible children, so the result
     * matches the adapter's contents even when rows are off screen or not yet laid out.
     */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter inflate a fresh row each time, so no recycled
            // row can carry stale text.
            TextView row = list.getAdapter().getView(i, null, list).findViewById(R.id.table_name);
            names.add(row.getText().toString());
        }
        return names;
    }

    @Test
    public void startShowsWelcomeAndBindsTheService() throws Exception {
        // Launched with no table specs, so the server's lobby starts empty.
        try (AppTestSupport a = AppTestSupport.launch()) {
            assertTrue(a.top() instanceof WelcomeFragment);
            assertTrue(a.view(R.id.button_join).isShown());
            assertTrue(a.view(R.id.button_join_connecting).isShown());
            assertTrue(a.view(R.id.button_join_searching).isShown());
            assertTrue(a.activity.getSupportActionBar().getCustomView().findViewById(R.id.action_bar_logo).isShown());
            // getNextStartedService removes the entry it returns, so it can be read only once per
            // start.
            assertEquals(PokerAppService.class.getName(),
                    shadowOf(app).getNextStartedService().getComponent().getClassName());
            assertTrue(shadowOf(app).getBoundServiceConnections().contains(a.activity.serviceConnection));
            // The activity and the service must hold one and the same client object.
            assertSame(a.service.client, a.activity.client);
        }
    }

    @Test
    public void joinConnectsMovesTheButtonsAndCancels() throws Exception {
        try (AppTestSupport a = AppTestSupport.launch()) {
            WelcomeFragment welcome = (WelcomeFragment) a.top();
            // Without the permission the request goes out first; granting it connects.
            a.waitFor(() -> a.view(R.id.button_join).hasOnClickListeners());
            a.view(R.id.button_join).performClick();
            ShadowActivity.PermissionsRequest request = shadowOf(a.activity).getLastRequestedPermission();
            assertEquals(Manifest.permission.BLUETOOTH_SCAN, request.requestedPermissions[0]);
            // The request alone does not connect: the state is still 0.
            assertEquals(0, (int) a.activity.client.connectionState.get());
            shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
            // grantPermissions only changes what permission checks report; the result callback is
            // called by hand so the activity sees the grant.
            a.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[] {PackageManager.PERMISSION_GRANTED});
            assertEquals(1, (int) a.activity.client.connectionState.get());
            // Right after the grant the state is 1 and the shake animator targets the connecting
            // button.
            assertSame(a.view(R.id.button_join_connecting), welcome.shakeAnimator.getTarget());
            // The state is set on the socket's thread; the screen follows once the main looper runs.
            assertTrue(a.waitFor(() -> a.view(R.id.button_join_searching) == welcome.shakeAnimator.getTarget()));
            // Once the animator has moved to the searching button the state is 2 and an
            // authenticate message has reached the server.
            assertEquals(2, (int) a.activity.client.connectionState.get());
            assertNotNull(a.sent("authenticate"));

            // While connecting, the join button cancels.
            a.view(R.id.button_join).performClick();
            // The click starts a button move; waiting for inMove to clear lets the cancel finish
            // before the state, now 4, is checked.
            assertTrue(a.waitFor(() -> !welcome.inMove));
            assertEquals(4, (int) a.activity.client.connectionState.get());
            assertTrue(a.view(R.id.button_join).isEnabled());
        }
    }

    /** A lobby with tables. */
    @Test
    public void lobbyListsTablesJoinsAndGoesBack() throws Exception {
        // The server turns "_" in a spec's name into a space, so these specs list as "Table One"
        // and "Table Two".
        try (AppTestSupport a = AppTestSupport.launch("t1:Table_One:6", "t2:Table_Two:1")) {
            a.join();
            assertTrue(a.waitFor(() -> a.top() instanceof LobbyFragment));
            ListView list = a.view(R.id.lobby);
            assertEquals(Arrays.asList("Table One", "Table Two"), names(list));

            // The server's own table list also takes t3 and drops t1, so a later joinTable finds
            // what the screen shows.
            a.serverSends("{\"type\":\"addedTable\",\"table\":{\"id\":\"t3\",\"name\":\"Table Three\"}}");
            a.serverSends("{\"type\":\"removedTable\",\"table\":{\"id\":\"t1\",\"name\":\"Table One\"}}");
            // Added tables go to the end and removed ones drop out: [One, Two] becomes [Two,
            // Three].
            assertTrue(a.waitFor(() -> names(list).equals(Arrays.asList("Table Two", "Table Three"))));

            // Each pair is a server reason and the string resource id of the expected message,
            // kept as text and parsed back below; any unlisted reason, here "other", must give the
            // generic message.
            String[][] errors = {{"not_found", R.string.join_table_error_table_not_found + ""},
                    {"table_full", R.string.join_table_error_table_full + ""},
                    {"other", R.string.join_table_error_generic + ""}};
            for (String[] e : errors) {
                a.serverSends("{\"type\":\"error\",\"failed\":\"join_table\",\"reason\":\"" + e[0] + "\"}");
                assertTrue(a.waitFor(() -> ShadowDialog.getLatestDialog() != null
                        && message(dialog()).equals(a.activity.getString(Integer.parseInt(e[1])))));
                // Dismissing clears the screen before the next error, which must raise a dialog
                // with its own message.
                dialog().dismiss();
            }

            // Turning the phone keeps the lobby.
            Configuration turned = new Configuration(a.activity.getResources().getConfiguration());
            turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
            // assertSame shows the controller still holds the same activity after the landscape
            // change, so no new instance replaced it.
            a.controller.configurationChange(turned);
            assertSame(a.activity, a.controller.get());
            assertTrue(a.waitFor(() -> a.top() instanceof LobbyFragment && list.isShown()));

            // After the updates, position 0 is Table Two, so the joinTable message must carry
            // "t2".
            list.performItemClick(null, 0, 0);
            assertEquals("t2", a.sent("joinTable").get("id").getAsString());
            assertTrue(a.waitFor(() -> a.top() instanceof PlayerFragment && !(a.top() instanceof WelcomeFragment)));
        }
    }

    /** Back in the lobby disconnects; an empty lobby waits and joins the first added table. */
    @Test
    public void lobbyBackDisconnectsAndEmptyLobbyJoinsFirstAddedTable() throws Exception {
        try (AppTestSupport a = AppTestSupport.launch("t1:Table_One:6")) {
            a.join();
            assertTrue(a.waitFor(() -> a.top() instanceof LobbyFragment));
            // Back from the lobby returns to the welcome screen and leaves the state at 4.
            a.activity.onBackPressed();
            assertTrue(a.waitFor(() -> a.top() instanceof WelcomeFragment
                    && a.activity.client.connectionState.get() == 4));
        }
        try (AppTestSupport a = AppTestSupport.launch()) {
            a.join();
            // With no tables, 500 ms pass and the app stays on the welcome screen.
            a.idleFor(500);
            assertTrue(a.top() instanceof WelcomeFragment);
            // The first added table is joined without any click.
            a.serverSends("{\"type\":\"addedTable\",\"table\":{\"id\":\"t9\",\"name\":\"Nine\"}}");
            assertEquals("t9", a.sent("joinTable").get("id").getAsString());
            assertTrue(a.waitFor(() -> !(a.top() instanceof WelcomeFragment) && a.top() instanceof PlayerFragment));
        }
    }

    /** Welcome screen and lobby. */
    @Test
    public void connectionLostOnWelcomeWithoutWifiWarnsAndInLobbyOffersReconnect() throws Exception {
        try (AppTestSupport a = AppTestSupport.launch()) {
            a.join();
            // A Wi-Fi network reported as DISCONNECTED makes a dropped connection raise the
            // no-Wi-Fi message rather than the connection-lost one.
            shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                    ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
            a.serverSends("close");
            assertTrue(a.waitFor(() -> ShadowDialog.getLatestDialog() != null));
            assertEquals(a.activity.getString(R.string.no_wifi_message), message(dialog()));
            dialog().dismiss();

            // A device without Wi-Fi has no Wi-Fi network to report, and warns the same way.
            shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
            // Held so that the next dialog can be told apart by identity.
            AlertDialog first = dialog();
            a.view(R.id.button_join).performClick();
            assertTrue(a.waitFor(() -> a.activity.client.connectionState.get() == 2));
            a.serverSends("close");
            assertTrue(a.waitFor(() -> dialog() != first));
            assertEquals(a.activity.getString(R.string.no_wifi_message), message(dialog()));
            dialog().dismiss();

            // Sent after the close; the server still records t1 in its table list, so the next
            // join finds a table and shows the lobby.
            a.serverSends("{\"type\":\"addedTable\",\"table\":{\"id\":\"t1\",\"name\":\"Table One\"}}");
            a.view(R.id.button_join).performClick();
            assertTrue(a.waitFor(() -> a.top() instanceof LobbyFragment));
            a.serverSends("close");
            assertTrue(a.waitFor(() -> a.top() instanceof WelcomeFragment && dialog().isShowing()));
            assertEquals(a.activity.getString(R.string.connection_lost_message), message(dialog()));
            dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertTrue(a.waitFor(() -> a.top() instanceof LobbyFragment));
            // Four authentications: the join at the start, the click after the first warning, the
            // click that reaches the lobby, and the reconnect button.
            assertEquals(4, a.sentCount("authenticate"));
        }
    }

    /** After the activity is recreated, only the new one hears the bus. */
    @Test
    public void afterRecreationOnlyTheNewActivityHearsTheBus() throws Exception {
        try (AppTestSupport a = AppTestSupport.launch()) {
            a.join();
            // The test server sends the next line to the recreated activity's connection; any
            // listener left on the old activity would raise a second dialog.
            a.controller.recreate();
            a.serverSends("{\"type\":\"clientUpdateRequired\"}");
            assertTrue(a.waitFor(() -> ShadowDialog.getLatestDialog() != null));
            // Running what is still queued gives a second dialog time to show before the count is
            // checked.
            a.idle();
            assertEquals(1, ShadowDialog.getShownDialogs().size());
        }
    }

    /** At the table. */
    @Test
    public void connectionLostAtTheTableReconnectsByItself() throws Exception {
        // A single six-seat table, joined from position 0 below.
        try (AppTestSupport a = AppTestSupport.launch("t1:Table_One:6")) {
            a.join();
            assertTrue(a.waitFor(() -> a.top() instanceof LobbyFragment));
            ((ListView) a.view(R.id.lobby)).performItemClick(null, 0, 0);
            assertTrue(a.waitFor(() -> a.top() instanceof PlayerFragment && !(a.top() instanceof WelcomeFragment)));
            PlayerFragment table = (PlayerFragment) a.top();
            // These two cards are also stored in the server's record for every seated player, so
            // the server can send them back when the connection returns.
            a.serverSends("{\"type\":\"dealCards\",\"handID\":2,\"cards\":[\"Ah\",\"Kd\"]}");
            assertTrue(a.waitFor(() -> "Kd".equals(table.secondCard.getCard())));
            // The server keeps a dropped player's seat under its device id when it was seated,
            // rather than removing it from the table.
            a.serverSends("close");
            assertTrue(a.waitFor(() -> table.connectionInfo.isShown()
                    && table.connectionInfo.getText().toString().startsWith("Reconnecting")
                    || table.connectionInfo.getText().toString().startsWith("Connection lost")));
            // The second authenticate comes with no click, which shows the app reconnected by
            // itself.
            assertTrue(a.waitFor(() -> a.sentCount("authenticate") == 2));
            // The app acks the server's answer before posting it to the main thread. The server
            // gives the kept seat back: the table stays, with its cards.
            assertTrue(a.waitFor(() -> a.server.received().toString().matches("(?s).*authenticate.*authenticate.*\"ack\".*")));
            a.idle();
            assertSame(table, a.top());
            assertEquals("Ah", table.firstCard.getCard());
            // No dialog and no leaveTable message: the seat was restored, not given up.
            assertTrue(table.secondCard.isShown() && dialog() == null && a.sentCount("leaveTable") == 0);
        }
    }

    @Test
    public void clientUpdateRequiredDisconnectsAndOpensTheStorePage() throws Exception {
        try (AppTestSupport a = AppTestSupport.launch()) {
            a.join();
            // The app must both show the update dialog and drop to state 4.
            a.serverSends("{\"type\":\"clientUpdateRequired\"}");
            assertTrue(a.waitFor(() -> ShadowDialog.getLatestDialog() != null));
            assertTrue(a.waitFor(() -> a.activity.client.connectionState.get() == 4));
            assertEquals(a.activity.getString(R.string.client_update_required_message), message(dialog()));

            // No app handles market:, so the web page opens.
            shadowOf(app).checkActivities(true);
            Intent web = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + app.getPackageName()));
            ResolveInfo browser = new ResolveInfo();
            browser.activityInfo = new ActivityInfo();
            browser.activityInfo.packageName = "browser";
            browser.activityInfo.name = "Browser";
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
            // The negative button is the one that opens the store page here.
            dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            a.idle();
            assertEquals(web.getData(), shadowOf(a.activity).getNextStartedActivity().getData());
        }
    }

    @Test
    public void pauseAndResumeReportTheBackgroundState() throws Exception {
        try (AppTestSupport a = AppTestSupport.launch()) {
            a.join();
            a.controller.pause();
            // Pausing must send backgroundStateChanged with inBackground true.
            assertTrue(a.sent("backgroundStateChanged").get("inBackground").getAsBoolean());
            a.controller.resume();
            assertTrue(a.waitFor(() -> a.sentCount("backgroundStateChanged") == 2));
            // The last message received, the second backgroundStateChanged sent after resume, must
            // carry inBackground false.
            assertTrue(a.server.received().get(a.server.received().size() - 1).contains("\"inBackground\":false"));
        }
    }
}
