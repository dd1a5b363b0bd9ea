/*
 * Lobby screen that lists tables in an ArrayAdapter backed by the local tables list, seeded from
 * the client's table array when the view is created. Bus events keep the list current: JoinedLobby
 * replaces it, AddedTable and RemovedTable edit it, and JoinedTable swaps this fragment for a
 * PlayerFragment. A JOIN_TABLE Error shows a dialog. Tapping a row sends JoinTable and stops
 * device scanning, and the answer comes back later as JoinedTable or Error.
 */
package app.lobby;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.client.PokerClient;

import bluetooth.scan.DeviceScanner;

import com.squareup.otto.Subscribe;

import com.dralerix.client.protocol.AddedTable;
import com.dralerix.client.protocol.JoinTable;
import com.dralerix.client.protocol.JoinedLobby;
import com.dralerix.client.protocol.JoinedTable;
import com.dralerix.client.protocol.RemovedTable;
import com.dralerix.client.protocol.Table;
import com.galvaro.R;

import java.util.ArrayList;
import java.util.Arrays;

public class LobbyFragment extends BusFragment {
    public ArrayAdapter<Table> adapter;
    /**
     * The adapter edits this same list, which is why removedTable can search it for the entry to
     * remove.
     */
    public ArrayList<Table> tables;
    /**
     * Holds at most one error dialog at a time, so a later error can dismiss the earlier one.
     */
    public AlertDialog dialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.lobby, container, false);

        tables = new ArrayList<Table>();
        // Copies the client's current tables into a fresh list each time the view is recreated.
        tables.addAll(Arrays.asList(getLobbyClient().tables));
        adapter = new ArrayAdapter<Table>(getMainActivity(), R.layout.lobby_item, R.id.table_name,
                tables) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                final View view = super.getView(position, convertView, parent);
                ((TextView) view.findViewById(R.id.table_name)).setText(getItem(position).getName());
                return view;
            }
        };

        ListView list = (ListView) view.findViewById(R.id.lobby);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Table table = adapter.getItem(position);
                // Only the request is sent here. Navigation waits for the JoinedTable event.
                getLobbyClient().send(new JoinTable(table.getId()));

                DeviceScanner.getInstance().stopScanning();
            }
        });
        list.setAdapter(adapter);

        return view;
    }

    @Subscribe
    public void addedTable(AddedTable event) {
        adapter.add(event.getTable());
    }

    @Override
    public boolean onBackPressed() {
        // Leaving the lobby with back disconnects the client.
        getLobbyClient().disconnect();
        return true;
    }

    public PokerClient getLobbyClient() {
        // Throws ClassCastException if the activity's client is not a PokerClient.
        PokerClient pokerClient = (PokerClient) getClient();
        return pokerClient;
    }

    @Subscribe
    public void joinedLobby(JoinedLobby event) {
        Table[] tables = event.getTables();
        // The whole list is replaced, so tables from an earlier lobby session do not linger.
        adapter.clear();
        for (Table t : tables) {
            adapter.add(t);
        }
    }

    @Subscribe
    public void joinedTable(JoinedTable event) {
        PlayerFragment table = new PlayerFragment();
        FragmentManager supportFragmentManager = getMainActivity().getSupportFragmentManager();
        FragmentTransaction transaction = supportFragmentManager.beginTransaction();
        // Replaces whatever occupies the activity's content view with a new PlayerFragment that
        // has no arguments.
        transaction.replace(android.R.id.content, table);
        transaction.commit();
    }

    @Subscribe
    public void onError(com.dralerix.client.protocol.Error event) {
        // Errors for any other failed request type are ignored.
        if (com.dralerix.client.protocol.Error.FailedTypes.JOIN_TABLE.toString().equals(event.getFailed())) {
            String errorText = getString(R.string.join_table_error_generic);
            String reason = event.getReason();
            // An earlier error dialog is dismissed before a new one replaces it.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }

            // Reasons other than NOT_FOUND and TABLE_FULL keep the generic message.
            if (com.dralerix.client.protocol.Error.ErrorReasons.NOT_FOUND.toString().equals(reason)) {
                errorText = getString(R.string.join_table_error_table_not_found);
            } else if (com.dralerix.client.protocol.Error.ErrorReasons.TABLE_FULL.toString().equals(reason)) {
                errorText = getString(R.string.join_table_error_table_full);
            }

            AlertDialog.Builder b = new AlertDialog.Builder(getMainActivity());
            b.setTitle(R.string.join_table_error_title);
            b.setMessage(errorText); b.setCancelable(true); b.setPositiveButton(R.string.ok, null);
            // The shown dialog is kept so the next join error can dismiss it.
            dialog = b.show();
        }
    }

    @Subscribe
    public void removedTable(RemovedTable event) {
        Table otherTable = event.getTable();
        String tableId = otherTable.getId();
        Table table = null;
        for (Table t : tables) {
            // Tables are matched by id, so the entry removed is the list's own instance rather
            // than the one carried by the event.
            if (t.getId().equals(tableId)) {
                table = t;
                break;
            }
        }

        adapter.remove(table);
    }

}
