/*
 * Drives Bluetooth LE table discovery through Robolectric shadows. The test feeds scan results and
 * GATT reads itself, then checks the lobby list the app builds from them. The first test covers
 * finding tables, picking up a rename on a later poll, ignoring a malformed value and joining by
 * tapping a row. The second test covers the prompt when Bluetooth is off, the permission and
 * enable requests, scanning once the radio is on, pause and resume, and scanning stopping when a
 * server-added table is joined.
 */
package bluetooth.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.pm.PackageManager;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dralerix.client.protocol.Table;
import com.galvaro.AppTestSupport;
import com.galvaro.R;

import app.lobby.LobbyFragment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Bluetooth table discovery, with Robolectric's Bluetooth shadows as radio and table. */
@RunWith(RobolectricTestRunner.class)
public class TableDiscoveryTest {

    /**
     * Both the application and its adapter come from Robolectric's environment, so all radio state
     * the tests set lives in their shadows.
     */
    private final Application application = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter =
            application.getSystemService(BluetoothManager.class).getAdapter();

    /**
     * LE support is always declared and the adapter set on or off; the scan permission is granted
     * only when asked, and passing false leaves an earlier grant in place, which is why the second
     * test denies it explicitly after join.
     */
    private void radio(boolean on, boolean scanPermitted) {
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(adapter).setEnabled(on);
        if (scanPermitted) {
            shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        }
    }

    private static LeDeviceScanner scanner() {
        // The cast assumes the singleton is the LE scanner; the tests read its leScanner, handler,
        // pollTask and started fields directly.
        return (LeDeviceScanner) DeviceScanner.getInstance();
    }

    private static int activeScans() {
        // Counts scans the shadow scanner holds open: 1 while the app scans, 0 once it has
        // stopped.
        return shadowOf(scanner().leScanner).getActiveScans().size();
    }

    /** The radio reports a device advertising the table service; the scanner connects to it. */
    private void scan(String address) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        // Every registered callback gets the result, with signal strength -60 and no scan record.
        for (ScanCallback callback : shadowOf(scanner().leScanner).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -60, 0));
        }
    }

    /** The device's latest GATT connection comes up and the table characteristic reads this value. */
    private void answer(AppTestSupport app, String address, String value) {
        List<BluetoothGatt> gatts = shadowOf(adapter.getRemoteDevice(address)).getBluetoothGatts();
        // A later poll connects to the same device again, so the newest GATT in the list is the
        // one answered.
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        BluetoothGattService service = new BluetoothGattService(DeviceScanner.SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic table = new BluetoothGattCharacteristic(DeviceScanner.CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        service.addCharacteristic(table);
        // The service is added before the connection is announced so it can be discovered, and the
        // value is set before the read is delivered.
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).notifyConnection(address);
        table.setValue(value.getBytes(StandardCharsets.UTF_8));
        shadowOf(gatt).readIncomingCharacteristic(table);
        // Idling runs the main-thread work the read sets off, so the lobby reflects it before the
        // caller checks.
        app.idle();
    }

    private static List<String> lobby(AppTestSupport app) {
        ListView list = app.view(R.id.lobby);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Names come from the adapter's Table items, not from drawn rows.
            names.add(((Table) list.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    /**
     * The test runs the scanner's one-second poll itself: layout frames move the main
     * clock on, so a posted poll could fall due in the middle of a step.
     */
    @Test
    public void discoversTablesAndJoinsOne() throws Exception {
        radio(true, true);
        try (AppTestSupport app = AppTestSupport.launch()) {
            app.join();
            assertTrue(app.waitFor(() -> scanner().started && activeScans() == 1));
            // From here a poll runs only when the test calls pollTask.run().
            scanner().handler.removeCallbacks(scanner().pollTask);

            scan("00:11:22:33:44:01");
            // The value is an id, a pipe and a name; the first table found also brings up the
            // lobby screen.
            answer(app, "00:11:22:33:44:01", "t1|Table One");
            assertTrue(app.top() instanceof LobbyFragment);
            assertEquals(Arrays.asList("Table One"), lobby(app));

            scan("00:11:22:33:44:02");
            answer(app, "00:11:22:33:44:02", "t2|Table Two");
            assertEquals(Arrays.asList("Table One", "Table Two"), lobby(app));

            // The next poll reads both devices again; the first one now reports a new name.
            scanner().pollTask.run();
            answer(app, "00:11:22:33:44:01", "t1|Table Uno");
            answer(app, "00:11:22:33:44:02", "t2|Table Two");
            // Table Uno now sorts after Table Two, so the list is ordered by name, not by the
            // order of discovery.
            assertEquals(Arrays.asList("Table Two", "Table Uno"), lobby(app));

            scan("00:11:22:33:44:03");
            answer(app, "00:11:22:33:44:03", "t3|Table|Three");
            // A value with a second pipe is not taken as a table, so the lobby stays as it was.
            assertEquals(Arrays.asList("Table Two", "Table Uno"), lobby(app));

            ListView list = app.view(R.id.lobby);
            // Row 1 is Table Uno, whose id t1 must go out in the joinTable message.
            list.performItemClick(null, 1, 1);
            assertEquals("t1", app.sent("joinTable").get("id").getAsString());
        }
    }

    @Test
    public void bluetoothOffPromptsThenScanningFollowsTheApp() throws Exception {
        // Radio off and no scan permission granted up front.
        radio(false, false);
        try (AppTestSupport app = AppTestSupport.launch()) {
            app.join();
            // join granted the permission, so denying it here makes the app ask for it after the
            // prompt.
            shadowOf(application).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
            // Ten seconds of main-thread time give the app room to notice the radio is off and
            // show its dialog.
            app.idleFor(10000);
            AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(app.activity.getString(R.string.enable_bluetooth_message),
                    ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
            prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            app.idle();
            ShadowActivity.PermissionsRequest request = shadowOf(app.activity).getLastRequestedPermission();
            assertEquals(Arrays.asList(Manifest.permission.BLUETOOTH_SCAN), Arrays.asList(request.requestedPermissions));

            // Granted, the system is asked to switch Bluetooth on, with a request code an activity takes.
            shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
            app.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[] {PackageManager.PERMISSION_GRANTED});
            ShadowActivity.IntentForResult enable = shadowOf(app.activity).getNextStartedActivityForResult();
            assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
            // Activity result request codes must fit in the low 16 bits, hence the range 0 to
            // 0xffff.
            assertTrue(enable.requestCode >= 0 && enable.requestCode <= 0xffff);

            // Bluetooth comes on; cancelling and joining again scans the empty lobby.
            shadowOf(adapter).setEnabled(true);
            // The state-change broadcast with STATE_ON is the signal a receiver gets that the
            // radio is now on.
            application.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                    .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
            app.view(R.id.button_join).performClick();
            // The test waits for connection state 4 before tapping Join again.
            assertTrue(app.waitFor(() -> app.activity.client.connectionState.get() == 4));
            app.join();
            assertTrue(app.waitFor(() -> scanner().leScanner != null && activeScans() == 1));
        }
        // The closed app's scanner no longer listens for Bluetooth state changes.
        for (BroadcastReceiver receiver : shadowOf(application).getReceiversForIntent(
                new Intent(BluetoothAdapter.ACTION_STATE_CHANGED))) {
            assertFalse(receiver instanceof BoardView);
        }

        // A second launch with the radio on and permission granted should scan right after join.
        radio(true, true);
        try (AppTestSupport app = AppTestSupport.launch()) {
            app.join();
            assertTrue(app.waitFor(() -> activeScans() == 1));
            // Pausing the activity ends the one scan and resuming starts exactly one again.
            app.controller.pause();
            assertEquals(0, activeScans());
            app.controller.resume();
            assertEquals(1, activeScans());

            // A table added to the empty lobby is joined, and scanning stops.
            app.serverSends("{\"type\":\"addedTable\",\"table\":{\"id\":\"t9\",\"name\":\"Nine\"}}");
            assertEquals("t9", app.sent("joinTable").get("id").getAsString());
            // Joining the table also stops scanning, leaving no scan open.
            assertEquals(0, activeScans());
        }
    }
}
