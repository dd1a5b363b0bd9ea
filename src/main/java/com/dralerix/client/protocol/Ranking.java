/*
 * A ranking message holding the winning card strings, which RankingMessage reads through
 * getWinningCards.
 */
package com.dralerix.client.protocol;

public class Ranking extends Message {
	private final String[] mWinningCards;

	public Ranking(String[] winningCards) {
		super("ranking");
		mWinningCards = winningCards;
	}

	public String[] getWinningCards() {
		return mWinningCards;
	}
}
