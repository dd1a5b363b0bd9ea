/*
 * A dealCards message carrying a hand id and the card strings dealt for it.
 */
package com.dralerix.client.protocol;

import java.util.Arrays;

public class DealCards extends Message {
	private final String[] mCards;
	private final int mHandID;
	
	public DealCards(int handID, String[] cards) {
		super("dealCards");
		mHandID = handID;
		mCards = cards;
	}
	
	public String[] getCards() {
		return mCards;
	}
	
	public int getHandID() {
		return mHandID;
	}
	
	@Override
	public String toString() {
		// The array goes through Arrays.asList so its elements print; a null array prints as null.
		return "DealCards{" +
				"mHandID=" + mHandID +
				", mCards=" + (mCards==null?null:Arrays.asList(mCards)) +
				'}';
	}
}
