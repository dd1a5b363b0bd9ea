/*
 * Checks that a DealCards message posted to the static dispatcher from a thread other than the
 * main one waits until the main looper runs. It then reaches the service's client. It does not
 * reach a handler that registered and unregistered before the post.
 */
package app.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.client.PokerClient;

import com.dralerix.client.protocol.DealCards;
import com.galvaro.services.PokerAppService;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The path every server message takes, from the socket's thread to the bus's handlers. */
@RunWith(RobolectricTestRunner.class)
public class MainThreadDispatcherTest {
    /**
     * Collects any DealCards delivered to this test object; it must stay empty because the object
     * is off the bus before the post.
     */
    private final List<DealCards> stray = new ArrayList<>();

    @Subscribe
    public void onDealedCards(DealCards message) {
        stray.add(message);
    }

    @Test
    public void aMessagePostedFromAnotherThreadReachesOnlyRegisteredHandlersOnTheMainLooper() throws Exception {
        PokerClient client = Robolectric.buildService(PokerAppService.class).create().get().client;
        // Registering and unregistering right away leaves this object off the bus, which the stray
        // list checks at the end.
        ViewUtils.dispatcher.register(this);
        ViewUtils.dispatcher.unregister(this);
        final DealCards deal = (DealCards) PokerClient.parseMessage(
                "{\"type\":\"dealCards\",\"handID\":3,\"cards\":[\"Ah\",\"Kd\"]}");
        try {
            Thread socketThread = new Thread(() -> ViewUtils.dispatcher.postToMainThread(deal));
            socketThread.start();
            // join makes the post happen before the assertions; the main looper has not run yet,
            // so the client still holds no cards.
            socketThread.join();
            assertEquals(0, client.cards.value.length);

            // Running the main looper's queued tasks delivers the deal, giving the client both
            // cards and hand id 3.
            shadowOf(Looper.getMainLooper()).idle();
            assertArrayEquals(new String[] {"Ah", "Kd"}, client.cards.value);
            assertEquals(3, client.handId.getInt());
            assertTrue(stray.isEmpty());
        } finally {
            // Taking the client off the static dispatcher keeps it from receiving messages posted
            // in later tests.
            ViewUtils.dispatcher.unregister(client);
        }
    }
}
