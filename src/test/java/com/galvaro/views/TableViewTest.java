package com.galvaro.views;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import app.board.CardRowView;
import app.board.DealerButtonView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
// A landscape tablet, the board's home: five cards fit in one row.
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class TableViewTest {
    private TableView table;

    @Before
    public void showTable() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Below a strip, so the table does not sit at its parent's top.
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        column.addView(new View(activity), LinearLayout.LayoutParams.MATCH_PARENT, 100);
        table = new TableView(activity, null);
        column.addView(table, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        activity.setContentView(column);
        idle(100);
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Touches down at (x, y), moves through each x in turn and lifts at the last one. */
    private void drag(float x, float y, float... moves) {
        long t = SystemClock.uptimeMillis();
        table.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (float m : moves) {
            table.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, m, y, 0));
        }
        table.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, moves[moves.length - 1], y, 0));
        idle(3000);
    }

    private boolean[] revealed(CardRowView board) {
        boolean[] r = new boolean[5];
        for (int i = 0; i < 5; i++) {
            r[i] = board.cardViews[i].revealed;
        }
        return r;
    }

    @Test
    public void dragsAcrossTheBoardDealFlopTurnAndRiver() {
        CardRowView board = table.boardView;
        // As a table screen would: the hand's board, state 0, then the deal animation.
        board.cardCodes = new String[] { "Ah", "Kd", "7c", "2s", "Ts" };
        board.setState(0);
        board.dealAnimator.start();
        idle(2000);
        assertEquals(View.VISIBLE, board.cardViews[4].getVisibility());
        assertArrayEquals(new boolean[5], revealed(board));
        // A card's face lies inside the card wherever the card sits on the board.
        CardView third = board.cardViews[2];
        View face = third.getMaskedCardImageView();
        assertTrue(third.getLeft() > 0 && face.getLeft() > 0);
        assertEquals(third.getWidth() - face.getRight(), face.getLeft());

        CardView first = board.cardViews[0];
        float x = first.getLeft() + first.getWidth() / 2f;
        float y = first.getTop() + first.getHeight() / 2f;
        float w = first.getWidth();

        // A short drag is a tap: it toggles the status text and deals nothing.
        drag(x, y, x + 10);
        assertEquals(View.VISIBLE, table.statusText.getVisibility());
        assertEquals(0, table.getBoardState());

        drag(x, y, x + w * 0.5f, x + w * 1.6f);
        assertEquals(3, table.getBoardState());
        assertArrayEquals(new boolean[] { true, true, true, false, false }, revealed(board));

        drag(x, y, x + w * 0.5f, x + w * 1.1f);
        assertEquals(4, table.getBoardState());
        drag(x, y, x - w * 0.5f, x - w * 1.1f);
        assertEquals(5, table.getBoardState());
        assertArrayEquals(new boolean[] { true, true, true, true, true }, revealed(board));
    }

    @Test
    public void dealerButtonMovesOnlyPastHalfItsWidth() {
        int[] moves = { 0 };
        table.setOnDealerButtonMovedListener(() -> moves[0]++);
        DealerButtonView button = table.dealerButtonView;
        // The button rests at the table's bottom edge.
        assertEquals(table.getHeight(), button.getBottom(), 1);
        float home = button.getX();
        float x = home + button.getWidth() / 2f;
        float y = button.getY() + button.getHeight() / 2f;

        drag(x, y, x + button.getWidth() * 0.4f);
        assertEquals(home, button.getX(), 0.5f);
        assertEquals(0, moves[0]);

        drag(x, y, x + button.getWidth() * 0.6f);
        assertEquals(home + button.getWidth() * 0.6f, button.getX(), 0.5f);
        assertEquals(1, moves[0]);
    }
}
