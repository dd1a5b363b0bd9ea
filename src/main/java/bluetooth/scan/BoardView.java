package bluetooth.scan;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives Bluetooth state changes for a GattDeviceScanner.
 */
public class BoardView extends BroadcastReceiver
{
    public final GattDeviceScanner scanner;

    public BoardView(GattDeviceScanner scanner)
    {
        this.scanner = scanner;
    }

    /**
     * When Bluetooth turns on the adapter is looked up again; when it turns off scanning stops.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
        if (state == BluetoothAdapter.STATE_ON)
        {
            scanner.initAdapter();
        }
        else if (state == BluetoothAdapter.STATE_OFF)
        {
            scanner.stopScanning();
        }
    }
}
