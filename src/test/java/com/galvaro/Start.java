/*
 * Runs the app against the stub server for a set time as a manual driver, with no assertions. Each
 * round of about 200 ms reads newly appended command lines and applies them. It then renders the
 * screen as text and prints it only when it differs from the last print. screen gathers the top
 * fragment, action bar and latest dialog, and describe walks each view tree recursively.
 */
package com.galvaro;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvaro.views.CardView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: runs the stub game server, launches MainActivity under Robolectric (the host) pointed
 * at it, and prints what the screen shows each time it changes, for start.seconds (default 60).
 * Tables: start.tables ("id:Name:seats,...", default two). Optional start.commands: a file whose
 * new lines are read while running: "tap ID" clicks the view with that id, "tap lobby:N" the Nth
 * lobby row, "back" presses back; any other line (a JSON message, or "close") the stub sends to
 * the app. Run it with: mvn -B -o test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        // Long.getLong falls back to 60 when the property is unset or not a number.
        long seconds = Long.getLong("start.seconds", 60);
        // Each comma-separated entry becomes one table argument for launch.
        String[] tables = System.getProperty("start.tables", "t1:Main_Table:6,t2:Side_Table:6").split(",");
        String commands = System.getProperty("start.commands");
        try (AppTestSupport app = AppTestSupport.launch(tables)) {
            System.out.println("[start] stub game server (stand-in) at " + app.server.url());
            // The user allows Bluetooth scanning when the app asks.
            shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
            // The commands file is opened on the first round in which it exists and then kept
            // open, so each round reads only lines added since.
            BufferedReader input = null;
            String last = "";
            long end = System.currentTimeMillis() + seconds * 1000;
            while (System.currentTimeMillis() < end) {
                if (input == null && commands != null && new File(commands).exists()) {
                    input = new BufferedReader(new FileReader(commands));
                }
                // A null from readLine only ends this round's reading; the next round tries the
                // same reader again.
                for (String line; input != null && (line = input.readLine()) != null; ) {
                    try {
                        // A failing command is printed and skipped, so one bad line does not end
                        // the run.
                        command(app, line.trim());
                    } catch (RuntimeException e) {
                        System.out.println("[start] command failed: " + e);
                    }
                }
                String screen = screen(app);
                if (!screen.equals(last)) {
                    // Elapsed time is worked out from the deadline: with 60 seconds and 45000 ms
                    // left, 60000 - 45000 = 15000 prints as 15.0 s.
                    System.out.println("[start] screen at " + (seconds * 1000 - (end - System.currentTimeMillis())) / 1000.0
                            + " s:\n" + screen);
                    last = screen;
                }
                // Both the main looper's clock and wall time move on by 200 ms, so delayed
                // main-thread work and work on other threads both get time.
                app.idleFor(200);
                Thread.sleep(200);
            }
        }
    }

    private static void command(AppTestSupport app, String line) throws IOException {
        // Blank lines are dropped instead of being sent to the server.
        if (line.isEmpty()) {
            return;
        }
        System.out.println("[start] command: " + line);
        if (line.equals("back")) {
            app.activity.onBackPressed();
        } else if (line.startsWith("tap lobby:")) {
            AdapterView<?> list = app.view(R.id.lobby);
            // A non-number after the colon throws NumberFormatException, which run catches and
            // prints.
            int row = Integer.parseInt(line.substring("tap lobby:".length()));
            list.performItemClick(null, row, row);
        } else if (line.startsWith("tap ")) {
            // getIdentifier gives 0 when no id resource has this name.
            int id = app.activity.getResources().getIdentifier(line.substring(4), "id", app.activity.getPackageName());
            View view = app.top() != null ? app.top().getView().findViewById(id) : null;
            // The top fragment's view is searched first, then the whole activity for views outside
            // the fragment.
            view = view != null ? view : app.activity.findViewById(id);
            if (view != null) {
                view.performClick();
            } else {
                System.out.println("[start] no view " + line.substring(4));
            }
        } else {
            app.serverSends(line);
        }
    }

    /** The fragment on top, the action bar, the visible texts, buttons and cards, and an open dialog. */
    static String screen(AppTestSupport app) {
        StringBuilder out = new StringBuilder();
        // The back stack count shows how deep the fragment navigation is.
        out.append("  fragment: ").append(app.top() == null ? "none" : app.top().getClass().getSimpleName())
                .append(" (back stack ").append(app.activity.getSupportFragmentManager().getBackStackEntryCount()).append(")\n");
        if (app.top() != null) {
            describe(app.top().getView(), out);
        }
        if (app.activity.getSupportActionBar() != null && app.activity.getSupportActionBar().isShowing()) {
            out.append("  action bar:\n");
            describe(app.activity.getSupportActionBar().getCustomView(), out);
        }
        // Only the most recently created dialog is looked at, and only while it is showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("  dialog:\n");
            describe(dialog.getWindow().getDecorView(), out);
        }
        return out.toString();
    }

    private static void describe(View view, StringBuilder out) {
        // isShown also requires every ancestor to be visible, so a hidden view and its whole
        // subtree are skipped.
        if (view == null || !view.isShown()) {
            return;
        }
        String id = "";
        try {
            // Views with generated ids have no resource entry name; the lookup throws and the id
            // stays empty.
            id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        } catch (RuntimeException generatedId) {
        }
        if (view instanceof CardView) {
            CardView card = (CardView) view;
            out.append("    card ").append(id).append(": ")
                    .append(card.getCard() == null ? "none" : card.getCard() + (card.getShowsFace() ? " face up" : " face down"))
                    .append('\n');
            // A card prints its value and face state, and its children are not visited.
            return;
        }
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                out.append("    ").append(id).append('[').append(i).append("]: ");
                // Each row is built through the adapter with no recycled view, so every item is
                // listed, including rows off screen.
                View row = list.getAdapter().getView(i, null, (ViewGroup) view);
                StringBuilder texts = new StringBuilder();
                // Only direct TextView children of a row are read; deeper nesting is not searched.
                if (row instanceof ViewGroup) {
                    for (int c = 0; c < ((ViewGroup) row).getChildCount(); c++) {
                        View child = ((ViewGroup) row).getChildAt(c);
                        if (child instanceof TextView) {
                            texts.append(((TextView) child).getText()).append(' ');
                        }
                    }
                } else if (row instanceof TextView) {
                    texts.append(((TextView) row).getText());
                }
                out.append(texts.toString().trim()).append('\n');
            }
            return;
        }
        // Fully transparent views are left out; a text prints under its id, or as text when it has
        // none.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0 && view.getAlpha() > 0) {
            out.append("    ").append(id.isEmpty() ? "text" : id).append(": ").append(((TextView) view).getText()).append('\n');
        } else if (view.isClickable() && !id.isEmpty() && view.getAlpha() > 0) {
            out.append("    button ").append(id).append(view.isEnabled() ? "" : " (disabled)").append('\n');
        } else if (view instanceof ImageView && !id.isEmpty() && view.getAlpha() > 0) {
            out.append("    image ").append(id).append('\n');
        }
        // Children are visited for every shown group, whether or not the group printed a line
        // itself.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
