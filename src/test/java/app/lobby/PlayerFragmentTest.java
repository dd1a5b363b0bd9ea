/*
 * Each test launches the app through AppTestSupport, optionally with a table list for its stub
 * server, and closes it with try-with-resources even when an assertion fails. The practice test
 * stays on WelcomeFragment, whose botClient deals the cards. Table tests reach PlayerFragment by
 * clicking the first lobby row, then push server JSON with serverSends and check outgoing messages
 * with sent and sentCount. Touches are built by hand and sent through the fragment root's
 * dispatchTouchEvent, with Finger giving every event an exact time so flings and slow drags differ
 * reliably. Most checks poll with a.waitFor, because the animated values reach their targets only
 * later.
 */
package app.lobby;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.galvaro.AppTestSupport;
import com.galvaro.R;
import com.galvaro.views.ActionBarRelativeLayout;
import com.galvaro.views.CardView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The practice hand and the table screen, touched as the window delivers touches. */
@RunWith(RobolectricTestRunner.class)
public class PlayerFragmentTest {

    /** One finger on the fragment's root view; events carry their own times, so speeds are exact. */
    private static final class Finger {
        final View root;
        /**
         * Every event of one gesture shares this down time, as MotionEvent expects.
         */
        final long downTime = SystemClock.uptimeMillis();
        /**
         * Advanced only by the caller's step times, never by the clock, so speeds worked out from
         * event times are exact.
         */
        long time = downTime;
        /**
         * Coordinates are relative to the fragment's root view, which receives the events.
         */
        float x, y;

        Finger(PlayerFragment f, float x, float y) {
            root = f.getView();
            this.x = x;
            this.y = y;
            // Creating a Finger already touches down.
            send(MotionEvent.ACTION_DOWN);
        }

        /**
         * Splits dy into equal steps: move(-200, 10, 10) sends ten events 20 px apart, 10 ms each,
         * so 2000 px/s upward.
         */
        Finger move(float dy, int steps, long stepMs) {
            for (int i = 0; i < steps; i++) {
                y += dy / steps;
                time += stepMs;
                send(MotionEvent.ACTION_MOVE);
            }
            // Returns the finger so moves and up can be chained.
            return this;
        }

        void up() {
            // up lands 10 ms after the last move, at the last position.
            time += 10;
            send(MotionEvent.ACTION_UP);
        }

        private void send(int action) {
            root.dispatchTouchEvent(MotionEvent.obtain(downTime, time, action, x, y, 0));
        }
    }

    private static Finger on(PlayerFragment f, CardView card) {
        // Takes the card's own centre as given, with no window-to-root conversion.
        return new Finger(f, card.getCenterX(), card.getCenterY());
    }

    private static Finger on(PlayerFragment f, View view) {
        int[] root = new int[2], at = new int[2];
        f.getView().getLocationInWindow(root);
        view.getLocationInWindow(at);
        // Converts window positions to root-relative ones: with the root at (0, 100) and a 40 × 60
        // view at (20, 300), the touch is at (40, 230).
        return new Finger(f, at[0] - root[0] + view.getWidth() / 2f, at[1] - root[1] + view.getHeight() / 2f);
    }

    /** Two fingers land on the card, then the system cancels the gesture. */
    private static void twoFingersCancelled(PlayerFragment f, CardView card) {
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            // Pointer ids 0 and 1 both sit on the card's centre.
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = card.getCenterX();
            at[i].y = card.getCenterY();
        }
        long t = SystemClock.uptimeMillis();
        // Each row holds an action and a pointer count: a first finger down, then the second
        // finger down as pointer index 1, shifted into the action bits, then a cancel with both
        // fingers.
        int[][] steps = {{MotionEvent.ACTION_DOWN, 1},
                {1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT | MotionEvent.ACTION_POINTER_DOWN, 2},
                {MotionEvent.ACTION_CANCEL, 2}};
        for (int[] step : steps) {
            // The pointer count from the row means the first event uses only the first entry of
            // each array; all three events share one time.
            f.getView().dispatchTouchEvent(MotionEvent.obtain(t, t, step[0], step[1], ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        }
    }

    /** Screen-on mode: the window's keep-screen-on flag with the dimmed brightness. */
    private static void assertScreenKeptOn(AppTestSupport a, boolean on) {
        WindowManager.LayoutParams attrs = a.activity.getWindow().getAttributes();
        assertEquals(on, (attrs.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // When off, brightness must be −1, the value that leaves the system brightness in force,
        // and 0.01 means dimmed.
        assertEquals(on ? 0.01f : -1f, attrs.screenBrightness, 0f);
    }

    private static PlayerFragment joinTable(AppTestSupport a) {
        a.join();
        // Clicking a lobby row only works once the lobby is the top fragment.
        assertTrue(a.waitFor(() -> a.top() instanceof LobbyFragment));
        ((ListView) a.view(R.id.lobby)).performItemClick(null, 0, 0);
        // Checking for the exact class rules out WelcomeFragment, which is also a PlayerFragment,
        // and layoutReady makes sure card positions exist before touches.
        assertTrue(a.waitFor(() -> a.top() != null && a.top().getClass() == PlayerFragment.class
                && ((PlayerFragment) a.top()).layoutReady));
        return (PlayerFragment) a.top();
    }

    private static String title(AppTestSupport a) {
        return ((ActionBarRelativeLayout) a.activity.getSupportActionBar().getCustomView()).getTextView().getText().toString();
    }

    private static Drawable.ConstantState face(CardView card) {
        // Drawables from the same resource share a ConstantState, so comparing it tells which card
        // image is shown.
        return card.getMaskedCardImageView().getDrawable().getConstantState();
    }

    private static AlertDialog dialog() {
        // The most recent dialog shown, as Robolectric recorded it.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static EditText editText(View v) {
        if (v instanceof EditText) {
            return (EditText) v;
        }
        // A depth-first search in child order; a view that is not a group ends the loop at once,
        // and null means no EditText was found.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void practiceHandDealsRevealsAndTurnsFaceUp() throws Exception {
        // Launched with no table list, the app stays on the welcome screen's practice hand.
        try (AppTestSupport a = AppTestSupport.launch()) {
            WelcomeFragment w = (WelcomeFragment) a.top();
            // Waits for the deal and its reveal animation to finish before touching.
            assertTrue(a.waitFor(() -> w.cardCodes.length == 2 && w.cardRevealValue.get() == 1f));
            assertArrayEquals(w.botClient.cards.get(), new String[] {w.firstCard.getCard(), w.secondCard.getCard()});
            assertTrue(w.firstCard.isShown() && w.secondCard.isShown() && !w.thirdCard.isShown());

            // Dragging down opens the reveal mask; released past 60% the cards turn face up.
            Finger f = on(w, w.firstCard).move(w.cardHeight * 0.4f, 4, 100);
            // A slow drag of 40% of the card height already opens the mask without turning the
            // cards over.
            assertTrue(w.swipeProgress.get() > 0f && w.firstCard.getMaskedCardImageView().revealRadius > 0f);
            // Reaching 90% in total takes the release past the 60% point.
            f.move(w.cardHeight * 0.5f, 5, 100).up();
            assertTrue(a.waitFor(() -> w.isFaceUp && w.swipeProgress.get() == 1f && w.botClient.revealed.get()));

            // Every fourth hand has four cards.
            w.botClient.handNumber = 4;
            // Setting handNumber to 4 makes this deal a four-card hand.
            w.botClient.dealNextHand();
            assertTrue(a.waitFor(() -> w.cardCodes.length == 4 && w.fourthCard.isShown() && w.cardRevealValue.get() == 1f));
            assertEquals(w.botClient.cards.get()[3], w.fourthCard.getCard());
        }
    }

    @Test
    public void tablePlayRevealsFoldsAndAsksForTheNextDeal() throws Exception {
        // The table list gives one table, shown in the title as Table One.
        try (AppTestSupport a = AppTestSupport.launch("t1:Table_One:6")) {
            PlayerFragment t = joinTable(a);
            assertEquals("Table 'Table One'", title(a));
            a.serverSends("{\"type\":\"dealCards\",\"handID\":3,\"cards\":[\"Ah\",\"Kd\"]}");
            assertTrue(a.waitFor(() -> t.cardRevealValue.get() == 1f && "Ah".equals(t.firstCard.getCard())));
            // dealCards replaces the title with the hand number.
            assertEquals("Hand #3", title(a));

            // A cancelled two-finger touch leaves the cards to the next touch. Right after the deal
            // a fling up folds; a tap off the cards undoes it.
            twoFingersCancelled(t, t.firstCard);
            // Ten 20 px steps of 10 ms each make a fast upward fling.
            on(t, t.firstCard).move(-200, 10, 10).up();
            // The fold is checked right after up(), without waiting.
            assertNotNull(a.sent("fold"));
            assertTrue(a.waitFor(() -> t.cardRevealValue.get() == 0f));
            // A touch at (2, 2) lands in the root's top-left corner, away from the cards.
            new Finger(t, 2, 2).up();
            assertNotNull(a.sent("undoFold"));
            assertTrue(a.waitFor(() -> t.cardRevealValue.get() == 1f));

            // On a new deal, dragging down reveals, the swipe turns the cards face up.
            a.serverSends("{\"type\":\"dealCards\",\"handID\":4,\"cards\":[\"Qs\",\"Jc\"]}");
            assertTrue(a.waitFor(() -> "Qs".equals(t.firstCard.getCard()) && t.cardRevealValue.get() == 1f));
            // Slow downward steps of 100 ms make a drag, not a fling.
            Finger f = on(t, t.firstCard).move(t.cardHeight * 0.4f, 4, 100);
            assertTrue(t.swipeProgress.get() > 0f && !t.isFaceUp);
            f.move(t.cardHeight * 0.5f, 5, 100).up();
            assertNotNull(a.sent("revealHoleCards"));
            assertTrue(a.waitFor(() -> t.isFaceUp && t.swipeProgress.get() == 1f));

            // In showdown the same fling asks for the next deal.
            a.serverSends("{\"type\":\"playerActed\",\"unlockDeal\":true}");
            // unlockDeal true puts the table in showdown mode.
            assertTrue(a.waitFor(() -> t.showdownMode));
            // The same fast upward fling now sends dealCards instead of fold.
            on(t, t.firstCard).move(-200, 10, 10).up();
            assertNotNull(a.sent("dealCards"));
        }
    }

    /** The screen is kept on, dimmed, only while the cards are hidden. */
    @Test
    public void screenIsKeptOnOnlyWhileTheCardsAreHidden() throws Exception {
        try (AppTestSupport a = AppTestSupport.launch("t1:Table_One:6")) {
            PlayerFragment t = joinTable(a);
            a.serverSends("{\"type\":\"dealCards\",\"handID\":3,\"cards\":[\"Ah\",\"Kd\"]}");
            assertTrue(a.waitFor(() -> t.cardRevealValue.get() == 1f && "Ah".equals(t.firstCard.getCard())));
            // Screen-on changes less than 500 ms apart on the wall clock are dropped, so the player
            // takes a moment between steps.
            Thread.sleep(600);
            // Folding hides the cards, which switches screen-on mode on.
            on(t, t.firstCard).move(-200, 10, 10).up();
            assertTrue(a.waitFor(() -> t.cardRevealValue.get() == 0f));
            assertScreenKeptOn(a, true);

            // The pause overlay switches it off.
            Thread.sleep(600);
            // Only dealingState changes between the two timer messages.
            String timer = "{\"type\":\"updatedTableTimer\",\"dealingState\":\"%s\",\"nextState\":\"dealing\"}";
            a.serverSends(String.format(timer, "paused"));
            assertTrue(a.waitFor(() -> t.pauseOverlay.isShown()));
            // While the overlay is shown the screen is not kept on, though the cards are still
            // hidden.
            assertScreenKeptOn(a, false);
            a.serverSends(String.format(timer, "dealing"));
            assertTrue(a.waitFor(() -> t.pauseOverlay.getVisibility() == View.GONE));

            // A tap off the cards undoes the fold; the cards come up on a screen that is not dimmed.
            Thread.sleep(600);
            new Finger(t, 2, 2).up();
            assertNotNull(a.sent("undoFold"));
            assertTrue(a.waitFor(() -> t.cardRevealValue.get() == 1f));
            // Once the cards are up again, screen-on mode stays off.
            assertScreenKeptOn(a, false);
        }
    }

    @Test
    public void tableStateFromTheServer() throws Exception {
        try (AppTestSupport a = AppTestSupport.launch("t1:Table_One:6")) {
            PlayerFragment t = joinTable(a);
            a.serverSends("{\"type\":\"dealCards\",\"handID\":1,\"cards\":[\"Kd\",\"Ah\"]}");
            // liftProgress reaches 1 after a deal on a table without the seating UI.
            assertTrue(a.waitFor(() -> t.cardRevealValue.get() == 1f && t.liftProgress.get() == 1f));

            a.serverSends("{\"type\":\"revealedHoleCards\",\"ranking\":{\"type\":\"ranking\",\"winningCards\":[\"Ah\"]}}");
            // Ah is the second card dealt, so only the second card shows full winning percentage.
            assertTrue(a.waitFor(() -> t.secondCard.getWinningPercentage().get() == 1f));
            assertEquals(0f, t.firstCard.getWinningPercentage().get(), 0f);

            a.serverSends("{\"type\":\"changedTableSetting\",\"setting\":\"deckType\",\"newValue\":\"four_color\"}");
            // Changing the deck type redraws the first card with the four-color image for Kd.
            assertTrue(a.waitFor(() -> face(t.firstCard)
                    == a.activity.getResources().getDrawable(R.drawable.fourcolor_card_kd).getConstantState()));
            // Under the four_color setting, Ah still shows the card_ah image.
            assertSame(a.activity.getResources().getDrawable(R.drawable.card_ah).getConstantState(), face(t.secondCard));

            // The setting's value arrives as the text "true".
            a.serverSends("{\"type\":\"changedTableSetting\",\"setting\":\"displaySeatingUI\",\"newValue\":\"true\"}");
            // The seating UI lowers the cards and shows its button.
            assertTrue(a.waitFor(() -> t.liftProgress.get() == 0f && t.seatingUiButton.isShown()));

            String timer = "{\"type\":\"updatedTableTimer\",\"dealingState\":\"%s\",\"nextState\":\"dealing\"}";
            for (String state : new String[] {"paused", "break"}) {
                // Sending dealing first hides the overlay, so each state is seen to show it
                // afresh.
                a.serverSends(String.format(timer, "dealing"));
                assertTrue(a.waitFor(() -> t.pauseOverlay.getVisibility() == View.GONE));
                a.serverSends(String.format(timer, state));
                assertTrue(a.waitFor(() -> t.pauseOverlay.isShown()));
            }

            a.serverSends("{\"type\":\"dealHighCard\",\"card\":\"Qs\"}");
            // dealHighCard leaves a single card on the table.
            assertTrue(a.waitFor(() -> "Qs".equals(t.firstCard.getCard()) && t.cardCodes.length == 1));
            // The high card arrives already face up and revealed, with the second card hidden.
            assertTrue(t.isFaceUp && t.firstCard.revealed && !t.secondCard.isShown());
            assertEquals("High Card", title(a));
        }
    }

    @Test
    public void nameDialogAndLeavingTheTable() throws Exception {
        try (AppTestSupport a = AppTestSupport.launch("t1:Table_One:6")) {
            PlayerFragment t = joinTable(a);
            // Waits for the waiting message to settle before tapping the name.
            assertTrue(a.waitFor(() -> t.waitingMessageAnimation.isAtRest()));
            TextView name = t.instructionsCard.playerNameView;
            String current = name.getText().toString();
            // Opening the table sends the saved name once.
            assertTrue(a.waitFor(() -> a.sentCount("setName") == 1));
            // Tries an empty name, the unchanged name and a new one, in that order.
            for (String typed : new String[] {"", current, "Zoe"}) {
                // A tap on the name view opens the name dialog.
                on(t, name).up();
                // The fragment's dialog field must be the dialog just shown.
                assertTrue(a.waitFor(() -> t.dialog != null && dialog() == t.dialog && t.dialog.isShowing()));
                // The text field is found by searching the dialog's whole view tree.
                editText(dialog().getWindow().getDecorView()).setText(typed);
                dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                a.idle();
                // Confirming the dialog clears the fragment's dialog field.
                assertTrue(t.dialog == null);
            }
            // Only the new name goes out: an empty or unchanged name sends nothing.
            assertTrue(a.waitFor(() -> a.sentCount("setName") == 2));
            // reduce keeps the last setName message, which must carry the new name.
            assertTrue(a.server.received().stream().filter(m -> m.contains("setName")).reduce((x, y) -> y).get().contains("\"Zoe\""));
            assertEquals("Zoe", name.getText().toString());

            // Back on the table asks for confirmation before leaving.
            a.activity.onBackPressed();
            assertEquals(a.activity.getString(R.string.leave_table_messsage),
                    ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
            dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertNotNull(a.sent("leaveTable"));
            // Confirming sends leaveTable and removes the fragment.
            assertTrue(a.waitFor(() -> !t.isAdded()));
        }
        try (AppTestSupport a = AppTestSupport.launch("t1:Table_One:6")) {
            PlayerFragment t = joinTable(a);
            // A server leftTable for this table closes it without any back press.
            a.serverSends("{\"type\":\"leftTable\",\"id\":\"t1\"}");
            assertTrue(a.waitFor(() -> !t.isAdded() && dialog() != null && "The table was closed because the host left."
                    .equals(((TextView) dialog().findViewById(android.R.id.message)).getText().toString())));
            // The closing dialog offers a single neutral Ok button.
            assertEquals("Ok", dialog().getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        }
    }
}
