/*
 * Finds devices with the Android LE scanner in low-latency mode, filtered to advertisements that
 * carry the table service UUID, and passes each result to onDeviceFound. Single results are
 * handled on the activity's UI thread, while batch results are handled on the callback's own
 * thread. On Android 12 and later it also needs the scan permission, both to start a scan and to
 * count Bluetooth as enabled.
 */
package bluetooth.scan;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.ParcelUuid;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is used to scrape Bluetooth devices on BLE-based systems running Android 5+.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class LeDeviceScanner extends GattDeviceScanner
{
    public BluetoothLeScanner leScanner;
    
    public final List<ScanFilter> scanFilters = new ArrayList<ScanFilter>();

    public final ScanSettings scanSettings;

    public final ScanCallback scanCallback = new ScanCallback()
    {
        @Override
        public void onBatchScanResults(List<ScanResult> results)
        {
            for (ScanResult r : results)
            {
                onDeviceFound(r.getDevice());
            }
        }

        @Override
        public void onScanFailed(int errorCode)
        {
        }

        @Override
        public void onScanResult(int callbackType, final ScanResult result)
        {
            activity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    BluetoothDevice device = result.getDevice();
                    if (device != null)
                    {
                        onDeviceFound(device);                    
                    }
                }
            });
        }
    };

    public LeDeviceScanner(Context context, Activity activity)
	{
        super(context, activity);
        
		// The scanner is fetched only when Bluetooth is on at construction; otherwise initAdapter
		// fetches it later, and startScan skips scanning while it is null.
		if (bluetoothAdapter != null && isBluetoothEnabled()) {
			leScanner = bluetoothAdapter.getBluetoothLeScanner();
		}
        
        scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build();

        ScanFilter tableFilter = new ScanFilter.Builder()
            .setServiceUuid(new ParcelUuid(SERVICE_UUID)).build();
        
		scanFilters.add(tableFilter);
	}

    public boolean isBluetoothEnabled()
    {
        return (super.isBluetoothEnabled() && !lacksScanPermission());
    }

    public void startScan()
    {
        if (lacksScanPermission())
        {
            return;
        }

        // Seats are assigned before the scan begins, so idle devices that are already known
        // connect first.
        assignSeats();
        if (leScanner != null)
        {
            leScanner.startScan(scanFilters, scanSettings, scanCallback);
        }
    }
    
    /**
     * Stops scanning for devices.
     */
    public void clearDevices(boolean clear)
    {
        // Stops the scan whenever devices are cleared, including from stopScanning.
        if (leScanner != null)
        {
            leScanner.stopScan(scanCallback);
        }
        super.clearDevices(clear);
    }

    @Override
    public void initAdapter()
    {
        super.initAdapter();
        if (bluetoothAdapter != null && leScanner == null)
        {
            leScanner = bluetoothAdapter.getBluetoothLeScanner();
        }
    }

    public final boolean lacksScanPermission()
    {
        // Below Android 12 the scan permission is not a runtime permission, so it counts as held.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
        {
            return false;
        }
        return ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED;
    }
}
