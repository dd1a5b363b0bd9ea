package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dralerix.client.protocol.JoinedLobby;
import com.dralerix.client.protocol.Message;
import com.google.gson.JsonNull;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;

import org.junit.Test;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/** ViewHelper.parse as PokerClient.parseMessage uses it, and isSubclassOf. */
public class ViewHelperTest {
    private static JsonReader reader(String json) {
        return new JsonReader(new StringReader(json));
    }

    @Test
    public void parseReadsAnEmptyDocumentAsJsonNull() {
        assertSame(JsonNull.INSTANCE, new ViewHelper().parse(reader("")));
    }

    @Test(expected = JsonSyntaxException.class)
    public void parseRejectsATruncatedDocument() {
        new ViewHelper().parse(reader("{\"type\":"));
    }

    @Test
    public void parseReadsLenientlyAndRestoresTheReadersSetting() {
        JsonReader lenientInput = reader("{type: joinedLobby}");
        assertEquals("joinedLobby", new ViewHelper().parse(lenientInput).getAsJsonObject().get("type").getAsString());
        assertFalse(lenientInput.isLenient());

        JsonReader truncated = reader("[1,");
        try {
            new ViewHelper().parse(truncated);
            fail();
        } catch (JsonSyntaxException expected) {
            assertFalse(truncated.isLenient());
        }
    }

    @Test
    public void isSubclassOfFollowsOnlyTheSuperclassChain() {
        assertTrue(ViewHelper.isSubclassOf(JoinedLobby.class, Message.class));
        assertTrue(ViewHelper.isSubclassOf(Message.class, Message.class));
        assertFalse(ViewHelper.isSubclassOf(String.class, Message.class));
        assertFalse(ViewHelper.isSubclassOf(ArrayList.class, List.class));
        assertTrue(ViewHelper.isSubclassOf(String.class, Object.class));
    }
}
