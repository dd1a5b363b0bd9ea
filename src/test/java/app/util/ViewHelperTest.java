/*
 * Checks the rules of ViewHelper. parse reads a Gson JsonReader into a JsonElement, returns
 * JsonNull for empty input and throws JsonSyntaxException for malformed input. It reads lenient
 * JSON and leaves the reader's lenient flag as it found it, even when it fails. isSubclassOf walks
 * superclasses only, so an interface target is not matched. The shadow setters write through a
 * ShadowHost into its padding and background state.
 */
package app.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.res.ColorStateList;
import android.graphics.Color;

import cardshadow.ChipShadowState;
import cardshadow.ShadowHost;

import com.dralerix.client.protocol.JoinedLobby;
import com.dralerix.client.protocol.Message;
import com.google.gson.JsonNull;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/** ViewHelper.parse as PokerClient.parseMessage uses it, isSubclassOf and the card shadow settings. */
@RunWith(RobolectricTestRunner.class)
public class ViewHelperTest {
    /**
     * Each test wraps its JSON in a fresh reader, which Gson starts non-lenient; the leniency test
     * relies on that starting value.
     */
    private static JsonReader reader(String json) {
        return new JsonReader(new StringReader(json));
    }

    @Test
    public void parseReadsAnEmptyDocumentAsJsonNull() {
        // An empty document yields the shared JsonNull instance instead of throwing, so identity
        // is checked.
        assertSame(JsonNull.INSTANCE, new ViewHelper().parse(reader("")));
    }

    @Test(expected = JsonSyntaxException.class)
    public void parseRejectsATruncatedDocument() {
        // Input that ends right after a key is rejected rather than returned as a partial object.
        new ViewHelper().parse(reader("{\"type\":"));
    }

    @Test
    public void parseReadsLenientlyAndRestoresTheReadersSetting() {
        // Unquoted names and values are legal only in lenient mode, so a successful read shows
        // that parse switched leniency on.
        JsonReader lenientInput = reader("{type: joinedLobby}");
        assertEquals("joinedLobby", new ViewHelper().parse(lenientInput).getAsJsonObject().get("type").getAsString());
        // The reader was non-lenient before the call and must be non-lenient again afterwards.
        assertFalse(lenientInput.isLenient());

        JsonReader truncated = reader("[1,");
        try {
            new ViewHelper().parse(truncated);
            fail();
        } catch (JsonSyntaxException expected) {
            // The flag is back to false even though parsing threw, so the restore must also run on
            // the failure path.
            assertFalse(truncated.isLenient());
        }
    }

    @Test
    public void isSubclassOfFollowsOnlyTheSuperclassChain() {
        assertTrue(ViewHelper.isSubclassOf(JoinedLobby.class, Message.class));
        assertTrue(ViewHelper.isSubclassOf(Message.class, Message.class));
        assertFalse(ViewHelper.isSubclassOf(String.class, Message.class));
        // ArrayList implements List but does not extend it, and only the superclass chain is
        // walked, so the answer is false.
        assertFalse(ViewHelper.isSubclassOf(ArrayList.class, List.class));
        assertTrue(ViewHelper.isSubclassOf(String.class, Object.class));
        assertFalse(ViewHelper.isSubclassOf(List.class, Message.class));
        // A primitive class has no superclass, so the walk ends at once.
        assertFalse(ViewHelper.isSubclassOf(int.class, Message.class));
    }

    @Test
    public void shadowSettingsReachTheHostsState() {
        ChipShadowState state = new ChipShadowState();
        int[] padding = new int[4];
        ShadowHost host = new ShadowHost() {
            // Compat padding on and corner-overlap prevention off are the inputs that decide the
            // padding setShadowRadius reports.
            public boolean usesCompatPadding() { return true; }
            public boolean preventsCornerOverlap() { return false; }
            public void setShadowPadding(int left, int top, int right, int bottom) {
                padding[0] = left; padding[1] = top; padding[2] = right; padding[3] = bottom;
            }
            public Object getBackgroundState() { return state; }
            public float getElevation() { return 3f; }
        };
        ViewHelper helper = new ViewHelper();
        helper.setShadowRadius(host, 4f);
        assertEquals(4f, helper.getShadowRadius(host), 0f);
        // With these host settings radius 4 gives padding 4 on the left and right and 6 on the top
        // and bottom.
        assertArrayEquals(new int[] {4, 6, 4, 6}, padding);
        // The elevation is read from the host's getElevation, here 3.
        assertEquals(3f, helper.getShadowElevation(host), 0f);
        ColorStateList red = ColorStateList.valueOf(Color.RED);
        helper.setShadowTint(host, red);
        // The tint list lands in the background state object the host returns, as the very same
        // instance.
        assertSame(red, state.tint);
    }
}
