/*
 * Tracks nearby Bluetooth devices that advertise table data. Each device is keyed by its address
 * and moves through a cycle of states: discovered, then connected while its table is read, then
 * pending until the next poll. A repeating poll task returns pending entries to discovered and
 * gives connection slots to idle entries, least recently updated first, so devices are read in
 * turn. Each read result passes through updateDevice, which compares it with the table stored for
 * that device and posts a lobby, added-table or removed-table event to the main thread. The base
 * connection and adapter methods do nothing, so subclasses supply the Bluetooth work, and start
 * must run before any polling happens.
 */
package bluetooth.scan;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

import com.dralerix.client.protocol.AddedTable;
import com.dralerix.client.protocol.JoinedLobby;
import com.dralerix.client.protocol.RemovedTable;
import com.dralerix.client.protocol.Table;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import app.ui.ViewUtils;

/**
 * This class is responsible for collecting information about (possibly unstable) Bluetooth devices.
 */
public class DeviceScanner
{
    /**
     * This is the service UUID we use for the table information.
     */
    public final static UUID SERVICE_UUID = UUID
        .fromString("D370E68E-1ECF-4D4A-A4F2-0210DBCDD00D");

    /** 
     * This is the characteristic UUID holding the table information.
     */
    public final static UUID CHARACTERISTIC_UUID = UUID
        .fromString("DDDFE836-6959-424B-8A24-722B22059BC0");

    /**
     * Our single instance of DeviceScanner. 
     */
    public static DeviceScanner instance = new DeviceScanner();


    /**
     * Null when built by the no-argument constructor, as for the shared instance.
     */
    public final Activity activity;

    public final Context context;

    /**
     * Built with the no-argument Handler constructor, so posted tasks run on the looper of the
     * thread that creates the scanner.
     */
    public final Handler handler = new Handler();

    /**
     * Set by the first table event after start, which resets it; it decides between sending a
     * lobby join and sending an added table.
     */
    public boolean tableAnnounced = false;

    /**
     * Whether scanning has been started.
     */
    public boolean started = false;

    /**
     * Contains the current state of all observed Bluetooth devices.
     */
    public final HashMap<String, DeviceEntry> devices = new HashMap<String, DeviceEntry>();

    /**
     * States of a device entry.
     */
    static final int state_discovered = 1;

    /**
     * Set while a connection is open and the table is being read; only entries in this state
     * accept updates.
     */
    static final int state_connected = 2;

    /**
     * Set once a read has been handled; the poll task turns it back to discovered on its next
     * tick.
     */
    static final int state_pending = 3;

    /**
     * Contains information about a currently known BLE device.  
     */
    public class DeviceEntry
    {
        public DeviceEntry(BluetoothDevice device)
        {
            this.device = device;
        }

        /** 
         * The device this entry is about.
         */
        public BluetoothDevice device;

        /** 
         * The current state of the entry. See the state_ constants.
         */
        public int state = state_discovered;

        /**
         * Table id reported by the device, or null.
         */
        public String tableId = null;

        /**
         * Table name reported by the device, or null.
         */
        public String tableName = null;

        /**
         * Time in milliseconds when the table data was last received.
         */
        public long updatedAt = 0;
    }


    /**
     * Returns the shared instance created when the class loads, which has no context or activity.
     */
    public static synchronized DeviceScanner getInstance()
    {
        return instance;
    }
    
    
    /**
     * Records the table a connected device reported and moves its entry to pending, where null id
     * and name mean the device reported none. Calls for unknown devices, or for devices not in the
     * connected state, are ignored, so a second report from the same connection is dropped.
     */
    public void updateDevice(BluetoothDevice device, String table, String name)
    {
        synchronized(devices)
        {
            DeviceEntry entry = devices.get(device.getAddress());
            
            if (entry == null || entry.state != state_connected)
            {
                return;
            }
    
            String oldTable = entry.tableId;
            String oldName = entry.tableName;

            // Example: a stored table 7 named Hall that now reads 8, Hall counts as changed; a
            // null on either side never counts as a change.
            boolean tableChanged = (oldTable != null && table != null && !oldTable.equals(table))
                || (oldName != null && name != null && !oldName.equals(name));
            // True when a value that was set is now null, as when a read fails and both arguments
            // arrive null.
            boolean tableRemoved = (oldTable != null && table == null)
                || (oldName != null && name == null);
            // A new table is only announced if no other device already reported it.
            boolean tableAdded = ((oldTable == null && table != null) || (oldName == null && name != null))
                && !removeStaleEntries(table, name, device.getAddress());
            
            // Leaving the connected state frees a slot for assignSeats and makes any later report
            // from this connection be ignored.
            entry.state = state_pending;
            entry.tableId = table;
            entry.tableName = name;
            // assignSeats sorts idle entries by this time, so a device read just now is
            // reconnected last.
            entry.updatedAt = System.currentTimeMillis();
            
            // Only a complete pair can be announced; with either value null, the report can at
            // most remove the old table.
            if (table != null && name != null)
            {
                // A changed table is sent as a removal of the old pair followed by an addition of
                // the new pair, not as a single update event.
                if (tableChanged)
                {
                    notifyTableRemoved(oldTable, oldName, device);               
                    notifyTableAdded(table, name, device);
                }
                else if (tableAdded)
                {
                    notifyTableAdded(table, name, device);
                }
            }
            else if (tableRemoved)
            {
                notifyTableRemoved(oldTable, oldName, device);
            }
            
            // A seat check 100 ms later hands the freed slot to the next idle device without
            // waiting for the one-second poll.
            handler.postDelayed(assignTask, 100);
        }
    }

	
    /**
     * Each of the three state getters copies matching entries into a new list under the lock, so
     * callers may change entry states while they iterate it.
     */
    public final Collection<DeviceEntry> getConnectedEntries()
    {
        synchronized(devices)
        {
            Collection<DeviceEntry> entries = new ArrayList<DeviceEntry>();
        
            for (DeviceEntry entry: this.devices.values())
            {
                if (entry.state == state_connected)            
                {
                    entries.add(entry);
                }
            }
        
            return entries;
        }
    }
    
    /**
     * The result is an ArrayList, which assignSeats relies on when it casts the result in order to
     * sort it.
     */
    public final Collection<DeviceEntry> getIdleEntries()
    {
        synchronized(devices)
        {
            Collection<DeviceEntry> entries = new ArrayList<DeviceEntry>();
            
            for (DeviceEntry entry: this.devices.values())
            {
                if (entry.state == state_discovered)            
                {
                    entries.add(entry);
                }
            }
            
            return entries;
        }
    }

    public final Collection<DeviceEntry> getPendingEntries()
    {
        synchronized(devices)
        {
            Collection<DeviceEntry> entries = new ArrayList<DeviceEntry>();
        
            for (DeviceEntry entry: this.devices.values())
            {
                if (entry.state == state_pending)            
                {
                    entries.add(entry);
                }
            }
        
            return entries;
        }
    }
	
	
    public boolean isKnownDevice(BluetoothDevice device)
    {
        synchronized(devices)
        {
            return (devices.containsKey(device.getAddress()));
        }
    }

    /**
     * The first table posted after start goes out as a lobby join holding just that table; every
     * later one goes out as an added table.
     */
    public void notifyTableAdded(String tableId, String tableName, BluetoothDevice device)
    {
        device.getAddress();
        Table table = new Table(tableId, tableName);
        if (!tableAnnounced)
        {
            ViewUtils.dispatcher.postToMainThread(new JoinedLobby(new Table[] {table}));
        }
        else
        {
            ViewUtils.dispatcher.postToMainThread(new AddedTable(table));
        }
        
        tableAnnounced = true;
    }

    /**
     * The event is built from the pair passed in, which is why updateDevice passes the old values
     * here.
     */
    public void notifyTableRemoved(String tableId, String tableName, BluetoothDevice device)
    {
        device.getAddress();
        ViewUtils.dispatcher.postToMainThread(new RemovedTable(new Table(tableId, tableName)));
    }
    
    /**
     * Tries to identify older entries of the same table and removes them!
     * 
     * @return whether any entry was removed
     */
    public final boolean removeStaleEntries(String table, String name, String originAddress)
    {
        ArrayList<String> marked = new ArrayList<String>();

        // With no full pair or no origin, nothing is matched and false is returned, which lets
        // updateDevice announce the table.
        if (table == null || name == null || originAddress == null)
        {
            return false;
        }
        
        synchronized (devices)
        {
            for (Map.Entry<String, DeviceEntry> e: devices.entrySet())
            {
                 // We don't want to drop ourselves!
                if (originAddress.equals(e.getKey()))
                {
                    continue;
                }
                
                DeviceEntry other = e.getValue();

                if (other.tableId != null && other.tableId.equals(table))
                {
                    // Same table reported by another pending device: a stale entry to remove.
                    if (other.tableName != null && other.tableName.equals(name) && other.state == state_pending)
                    {
                        marked.add(e.getKey());                    
                    }
                }
            }
        }

        // Example: if devices A and B are pending with table 7 named Hall and C then reports the
        // same pair, A and B are removed, true is returned and C's table is not announced again.
        for (String address: marked)
        {
            devices.remove(address);
        } 
        
        return !marked.isEmpty();
    }


    /**
     * Starts scanning for Bluetooth devices.
     */
    public final void start()
    {	
        // The base isBluetoothEnabled always returns false, so this returns at once unless a
        // subclass overrides it.
        if (!isBluetoothEnabled())
        {
            return;
        }

        // Reset so that the first table found in this session is sent as a lobby join.
        tableAnnounced = false;
        
        // Drops the previous session's callbacks, connections and known devices first; this does
        // nothing when scanning was not started.
        stopScanning();

        startScan();

        // Runs the first poll right away; the poll then reschedules itself every 1000 ms until
        // stopScanning removes it.
        pollTask.run();
        started = true;
    }
    
    public Runnable pollTask = new Runnable()
    {
        public void run()
        {
            synchronized(devices)
            {
                // Iterates a copy, so changing states here does not disturb the map; the nested
                // lock on the same object is reentrant.
                for (DeviceEntry entry: getPendingEntries())
                {
                    entry.state = state_discovered;
                }
            }
            update();
            handler.postDelayed(pollTask, 1000);
        }
    };
    
    public Runnable assignTask = new Runnable()
    {
        public void run()
        {
            assignSeats();
        }
    };
    
    public void update()
    {
        assignSeats();
    }

    /**
     * Connects idle devices, least recently updated first, until two are connected; when two or
     * more are already connected, it starts none.
     */
    public final void assignSeats()
    {
        synchronized(devices)
        {
            Collection<DeviceEntry> connected = getConnectedEntries();
            int connectedCount = connected.size();
            
            ArrayList<DeviceEntry> discovered = (ArrayList<DeviceEntry>)getIdleEntries();
            Collections.sort(discovered, new TimestampComparator(this));

            for (DeviceEntry entry: discovered)
            {
                // With 0 connected, the first idle entry raises the count to 1 and the second to
                // 2, and then the loop stops.
                if (connectedCount > 1)
                {
                    break;
                }
                
                connectedCount++;
                
                // The state is set before connect so the entry already counts as connected while
                // its connection is being opened.
                entry.state = state_connected;
                connect(entry.device);
            }
        }
    }

    /**
     * Stops scanning for Bluetooth devices, disconnects from all of them and forgets them.
     */
    public void stopScanning()
    {
        // The started flag makes a second call do nothing, and it skips teardown when start
        // returned early.
        if (started)
        {
        	handler.removeCallbacks(pollTask);
            handler.removeCallbacks(assignTask);
            disconnectAll();
            // Subclasses extend clearDevices; the LE scanner stops its scan there.
            clearDevices(true);
            devices.clear();
            started = false;
        }
    }
 
    /**
     * Forgets all known devices if requested.
     */
    public void clearDevices(boolean clear)
    {
        if (clear)
        {
            synchronized(devices)
            {
                devices.clear();
            }
        }
    }

    /**
     * Used for the shared instance: context and activity stay null and nothing is registered with
     * the dispatcher.
     */
    public DeviceScanner()
    {
        this.activity = null;
        this.context = null;		
    }
	
    /**
     * Registers this scanner with the same dispatcher that its table events are posted to.
     */
    public DeviceScanner(Context context, Activity activity)
	{
		this.context = context;
		this.activity = activity;
        ViewUtils.dispatcher.register(this);
	}

    
    /**
     * These base methods do nothing or report no Bluetooth; GattDeviceScanner and LeDeviceScanner
     * override them with work on the adapter.
     */
    public void disconnectAll()
    {
    }
    
    public void startScan()
    {
    }
    
    public void connect(BluetoothDevice device)
    {
    }
    
    
    public void requestEnable(boolean enable)
    {
    }
    
    public boolean isBluetoothEnabled()
    {
        return false;
    }
    
    public boolean hasBluetoothLe()
    {
        return false;
    }
}
