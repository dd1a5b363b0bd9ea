/*
 * Base for messages that carry a Ranking; getWinningCards returns null when no Ranking was given.
 */
package com.dralerix.client.protocol;

public class RankingMessage extends Message {
	private final Ranking mRanking;

	public RankingMessage(String type, Ranking ranking) {
		super(type);
		mRanking = ranking;
	}

	public String[] getWinningCards() {
		return mRanking == null ? null : mRanking.getWinningCards();
	}
}
