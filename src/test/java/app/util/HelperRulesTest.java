/*
 * Pins down three helper rules. UTF-8 decoding reports malformed bytes as a CodedException with
 * code 1007. The dependency graph's depth-first visit lists dependencies before dependents and
 * throws on a cycle. The font provider picks different fonts for different requests and returns
 * null when given none.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.net.Uri;

import androidx.collection.SimpleArrayMap;
import androidx.core.provider.FontsContractCompat.FontInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import app.errors.CodedException;
import app.font.FontProvider;
import app.utf8.Utf8Codec;
import graph.DependencyGraph;

/** The small rules of the helper classes that their callers rely on. */
@RunWith(RobolectricTestRunner.class)
public class HelperRulesTest {
    @Test
    public void utf8CodecReportsMalformedInputWithCode1007() throws Exception {
        // The first pair decodes to the asserted character; in the next call 0x28 lacks the 10
        // high bits of a continuation byte, so decoding must throw.
        assertEquals("é", Utf8Codec.decodeUtf8(ByteBuffer.wrap(new byte[]{(byte) 0xC3, (byte) 0xA9})));
        try {
            Utf8Codec.decodeUtf8(ByteBuffer.wrap(new byte[]{(byte) 0xC3, 0x28}));
            fail();
        } catch (CodedException e) {
            assertEquals(1007, e.code);
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void dependencyGraphVisitsDependenciesFirstAndRejectsCycles() {
        DependencyGraph graph = new DependencyGraph(0);
        // The cast exposes the graph's edge map, each key mapped to the list of nodes it depends
        // on, so the test can add edges directly.
        SimpleArrayMap<Object, ArrayList<Object>> edges = (SimpleArrayMap<Object, ArrayList<Object>>) graph.mLayerSparseArray;
        graph.addNode("c");
        edges.put("a", new ArrayList<>(Arrays.asList("b", "c")));
        edges.put("b", new ArrayList<>(Arrays.asList("c")));
        ArrayList<Object> order = new ArrayList<>();
        graph.visit("a", order, new HashSet<>());
        // From a the visit reaches b, whose only dependency c is emitted first, then b; c is
        // already visited when a's list reaches it, so it is not listed twice, and a comes last.
        assertEquals(Arrays.asList("c", "b", "a"), order);

        // The edge from c to a closes the loop a, b, c, a, so a fresh visit must throw with this
        // message.
        edges.put("c", new ArrayList<>(Arrays.asList("a")));
        try {
            graph.visit("a", new ArrayList<>(), new HashSet<>());
            fail();
        } catch (RuntimeException e) {
            assertEquals("This graph contains cyclic dependencies", e.getMessage());
        }
    }

    @Test
    public void fontProviderWeighsWeightAboveItalic() {
        Uri uri = Uri.parse("content://fonts/1");
        // Both fonts share the URI and TTC index, so only weight and italic can decide between
        // them.
        FontInfo italic600 = new FontInfo(uri, 0, 600, true, 0);
        FontInfo upright700 = new FontInfo(uri, 0, 700, false, 0);
        FontInfo[] fonts = {italic600, upright700};
        FontProvider provider = new FontProvider();
        // The same two fonts give different winners for arguments 3 and 2; an empty array leaves
        // nothing to choose, so the result is null.
        assertSame(upright700, provider.selectClosestFont(fonts, 3));
        assertSame(italic600, provider.selectClosestFont(fonts, 2));
        assertNull(provider.selectClosestFont(new FontInfo[0], 0));
    }
}
