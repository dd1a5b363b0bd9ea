/*
 * A redealCards message adding a street name and card strings to the Ranking it carries.
 */
package com.dralerix.client.protocol;

public class RedealCards extends RankingMessage {
	private final String mStreet;
	private final String[] mCards;

	public RedealCards(String street, Ranking ranking, String[] cards) {
		super("redealCards", ranking);
		mStreet = street;
		mCards = cards;
	}
}
