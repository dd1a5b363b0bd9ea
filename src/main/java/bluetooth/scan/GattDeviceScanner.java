/*
 * Adds the GATT work to the scanner: it looks up the adapter, opens a connection to each device
 * that gets a slot, reads the table characteristic and disconnects. Control moves through the
 * callback: a connect leads to service discovery, discovery starts either a read or a disconnect,
 * and a completed read is parsed and then disconnects. The disconnect handler drops the
 * connection, reports a missing table if nothing parsed, and closes it. Parsed values go to
 * updateDevice, which moves the entry to pending and so ends the cycle. Open connections are
 * shared in gattConnections, which is guarded by its own lock.
 */
package bluetooth.scan;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Implements device scanning for versions of Android 4.3+.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class GattDeviceScanner extends DeviceScanner
{
    /**
     * Built from a random UUID when the class loads, kept to the 16 bits that an activity accepts
     * as a request code, so it changes on every process start; compare results against this field.
     */
    public final static int REQUEST_ENABLE_CODE = UUID.randomUUID().hashCode() & 0xffff;
    
    /**
     * List of new GATT connections to remote devices.
     * They are removed from the list when they are disconnected.
     */
    public final ArrayList<BluetoothGatt> gattConnections = new ArrayList<BluetoothGatt>();

    /**
     * Both stay null when the device lacks LE support; initAdapter can fill them in later.
     */
    public BluetoothManager bluetoothManager;

    public BluetoothAdapter bluetoothAdapter;

    /**
     * Whether enabling Bluetooth was requested.
     */
    public boolean enableRequested = false;

    /**
     * Receives Bluetooth state changes; null without LE support.
     */
    public BoardView stateReceiver;

    /**
     * Needs a non-null activity, because hasBluetoothLe asks that activity's package manager.
     */
    public GattDeviceScanner(Context context, Activity activity)
    {
        super(context, activity);
        
        if (!hasBluetoothLe())
        {
            bluetoothManager = null;
            bluetoothAdapter = null;
        }
        else
        {
            bluetoothManager = (BluetoothManager) context
                .getSystemService(Context.BLUETOOTH_SERVICE);
            // getSystemService may return null, which leaves the adapter null and
            // isBluetoothEnabled false.
            if (bluetoothManager != null)
            {
                bluetoothAdapter = bluetoothManager.getAdapter();
            }
            
            // Registered only when LE is supported, and it listens for adapter state broadcasts.
            stateReceiver = new BoardView(this);
            context.registerReceiver(stateReceiver, new IntentFilter(
                BluetoothAdapter.ACTION_STATE_CHANGED));
        }
    }
    
    
    /**
     * Opens a direct connection (autoConnect false) and adds it to the list that the disconnect
     * callback later removes it from.
     */
    public void connect(BluetoothDevice device)
    {
        synchronized (gattConnections)
        {        
            BluetoothGatt connection = device.connectGatt(context, false, gattCallback);
            try
            {
                // The refresh method is looked up by name through reflection; any exception, such
                // as the method not existing, is ignored, and its result is not used.
                Method refreshMethod = connection.getClass().getMethod("refresh");
                if (refreshMethod != null)
                {
                    ((Boolean) refreshMethod.invoke(connection)).booleanValue();
                }
            }
            catch (Exception e)
            {
            }
            
            gattConnections.add(connection);
        }
    }
    
    public void requestEnable(boolean enable)
    {
        // Asks only when LE and an adapter exist and Bluetooth is off; the user's answer comes
        // back to the activity under REQUEST_ENABLE_CODE.
        if (hasBluetoothLe() && bluetoothAdapter != null && isBluetoothEnabled() == false)
        {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            activity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_CODE);
            // Recorded only after the request is launched; stopScanning clears it.
            this.enableRequested = enable;
        }
    }

    public boolean isBluetoothEnabled()
    {
        // LeDeviceScanner narrows this further with a permission check.
        return (hasBluetoothLe() && bluetoothAdapter != null && bluetoothAdapter.isEnabled()); 
    }

    public boolean hasBluetoothLe()
    {
        return activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }
    
    public void update()
    {
        assignSeats();
    }
    
    
    
    public void stopScanning()
    {
        super.stopScanning();        
        enableRequested = false;
    }

    /**
     * Disconnects every tracked connection and then empties the list, so the later disconnect
     * callbacks find nothing to remove.
     */
    public void disconnectAll()
    {
        synchronized(gattConnections)
        {
            for (BluetoothGatt conn: gattConnections)
            {
                conn.disconnect();
            }
            gattConnections.clear();
        }
    }

    
    /**
     * Fills in the manager and adapter when the constructor could not; once a manager is set, this
     * does nothing even if the adapter is still null.
     */
    public void initAdapter()
    {
        if (bluetoothManager == null)
        {
            bluetoothManager = (BluetoothManager) context
                .getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager != null && bluetoothAdapter == null)
            {
                bluetoothAdapter = bluetoothManager.getAdapter();
            }
        }        
    }


    public final BluetoothGattCallback gattCallback = new BluetoothGattCallback()
    {
        public void onCharacteristicRead(BluetoothGatt gatt,
            BluetoothGattCharacteristic characteristic, int status)
        {
            if (CHARACTERISTIC_UUID.equals(characteristic.getUuid()))
            {
                parseCharacteristic(characteristic, gatt);
                // After parsing, the connection is dropped from this side, which leads to the
                // disconnected branch below.
                gatt.disconnect();
            }
        }

        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
        {
            switch (newState)
            {
                // Only these two states are handled; any other state falls through the switch.
                case BluetoothProfile.STATE_CONNECTED:
                    gatt.discoverServices();
                    break;
                case BluetoothProfile.STATE_DISCONNECTED:
                    synchronized (gattConnections)
                    {
                        gattConnections.remove(gatt);
                    }

                    // Parses whatever value the characteristic holds, and when nothing parses,
                    // null values report the table as gone. If a read was already handled, the
                    // entry is pending and updateDevice ignores this call.
                    if (!readTableFromGatt(gatt))
                    {
                        updateDevice(gatt.getDevice(), null, null);
                    }
                    
                    // close releases the client after it has been removed from the list.
                    gatt.close();

                    break;
            }
        }

        public void onServicesDiscovered(BluetoothGatt gatt, int status)
        {
            List<BluetoothGattService> services = gatt.getServices();
            // Stays false when the service or characteristic is missing, or when a value already
            // held parsed and was reported at once.
            boolean didRead = false;

            for (BluetoothGattService service : services)
            {
                if (SERVICE_UUID.equals(service.getUuid()))
                {
                    List<BluetoothGattCharacteristic> characteristics = service
                    .getCharacteristics();

                    for (BluetoothGattCharacteristic ch : characteristics)
                    {
                        if (CHARACTERISTIC_UUID.equals(ch.getUuid()))
                        {
                            // A value already held is used without a new read; the break leaves
                            // only the inner loop.
                            if (!readTableFromGatt(gatt))
                            {
                                didRead = true;
                                gatt.readCharacteristic(ch);
                                break;
                            }
                        }
                    }
                }
            }

            // If we didn't start reading the table characteristic we make sure that we disconnect.
            if (!didRead)
            {
                gatt.disconnect();
            }
        }
    };

    /**
     * Decodes the value as UTF-8 and splits it on the bar, so 12|Hall gives id 12 and name Hall.
     * Any other number of parts fails, including 12|, since split drops trailing empty strings; in
     * that case nothing is reported.
     */
    public boolean parseCharacteristic(BluetoothGattCharacteristic ch, BluetoothGatt gatt)
    {
        byte[] bytes = ch.getValue();
        if (bytes != null)
        {
            try
            {
                String[] strings = ((new String(bytes, "UTF-8"))).split("\\|");
                if (strings.length == 2)
                {
                    updateDevice(gatt.getDevice(), strings[0], strings[1]);
                    return true;
                }
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }
        }
        return false;
    }
    
    /**
     * Registers table information from the device's table characteristic, if present.
     */
    public boolean readTableFromGatt(BluetoothGatt gatt)
    {
        // Returns false when the service or characteristic is absent or when its value does not
        // parse.
        BluetoothGattService service = gatt.getService(SERVICE_UUID);
        if (service != null)
        {
            BluetoothGattCharacteristic ch = service.getCharacteristic(CHARACTERISTIC_UUID);
            if (ch != null)
            {
                return parseCharacteristic(ch, gatt);
            }
        }
        return false;
    }

    
    /**
     * This callback should be called after a device is discovered.
     * 
     * @param device
     */
    public void onDeviceFound(BluetoothDevice device)
    {
        // A new device connects at once, but only while no other entry is connected. A device
        // skipped here is not stored, so a later scan result has to find it again.
        if (!isKnownDevice(device))
        {
            synchronized(devices)
            {
                int connectedCount = getConnectedEntries().size();
                
                if (connectedCount >= 1)
                {
                    return;
                }
                
                // Checked again while holding the lock.
                if (isKnownDevice(device))
                {
                    return;
                }
   
                DeviceEntry entry = new DeviceEntry(device);
                devices.put(device.getAddress(), entry);
                
                // Set before connect so that a further scan result sees a connected entry and
                // starts no second connection.
                entry.state = state_connected;
                connect(entry.device); 
            }
        }
    }
}
