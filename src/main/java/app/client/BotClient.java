package app.client;

import android.os.Handler;

import com.dralerix.client.protocol.DealCards;
import com.dralerix.client.protocol.Ranking;
import com.dralerix.client.protocol.RevealedHoleCards;

import java.util.Arrays;
import java.util.Random;

/**
 * Client that deals its own hands locally instead of receiving them.
 */
public class BotClient extends TableClient {
    public static final Random RANDOM = new Random();
    public static final String[] SUITS = {"c", "h", "s", "d"};
    /**
     * 13 ranks times 4 suits gives a 52-card deck.
     */
    public static final String[] RANKS = {"K", "Q", "J", "T", "9", "8", "7", "6", "5", "4", "3", "2", "A"};

    public int handNumber = 1;
    public String[] dealtCards = new String[0];

    public final Handler handler = new Handler();

    public BotClient() {
        super(2);
    }

    @Override
    public void dealCards(int handId) {
        // Deals the next hand, whatever hand id is asked for.
        dealNextHand();
    }

    @Override
    public void fold() {
        super.fold();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // super.fold sets folded to true, so a hand is dealt 500 ms later unless
                // folded was cleared in the meantime.
                if (folded.get()) {
                    dealNextHand();
                }
            }
        }, 500);
    }

    @Override
    public void revealHoleCards() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                String[] cards = dealtCards;
                // The index ranges over 0 to length-2, so the last dealt card is never revealed.
                // At least two cards are needed.
                if (cards.length > 1) {
                    RevealedHoleCards holeCards = new RevealedHoleCards(new Ranking(new String[]{cards[RANDOM.nextInt(cards.length - 1)]}));
                    BotClient.super.onRevealedHoleCards(holeCards);
                }
            }
        }, 1000);
    }

    @Override
    public void undoRevealHoleCards() {
    }

    public void dealNextHand() {
        // Every fourth hand (4, 8, 12, ...) gets four cards; all other hands get two.
        if (handNumber % 4 == 0 && handNumber > 0) {
            super.onDealedCards(new DealCards(handNumber, shuffleAndDeal(4)));
        } else {
            super.onDealedCards(new DealCards(handNumber, shuffleAndDeal(2)));
        }

        handNumber++;
    }

    public final String[] shuffleAndDeal(int cardsToDeal) {
        int n = RANKS.length * SUITS.length;
        String[] cards = new String[n];
        for (int i = 0; i < SUITS.length; i++) {
            for (int j = 0; j < RANKS.length; j++) {
                // Suit-major layout: suit 1 with rank 2 lands at 13*1+2 = 15, giving "Jh".
                cards[RANKS.length * i + j] = RANKS[j] + SUITS[i];
            }
        }

        // Fisher-Yates shuffle of the full deck
        while (--n > 0) {
            // k ranges over 0 to n inclusive, so a card may swap with itself.
            int k = RANDOM.nextInt(n + 1);
            String card = cards[k];
            cards[k] = cards[n];
            cards[n] = card;
        }

        // Stored so revealHoleCards draws from the current hand. Asking for more than 52 pads
        // the result with nulls.
        return (dealtCards = Arrays.copyOf(cards, cardsToDeal));
    }
}
