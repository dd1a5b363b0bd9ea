/*
 * A dealHighCard message with an optional card string.
 */
package com.dralerix.client.protocol;

public class DealHighCard extends Message {
	private final String mCard;

	/**
	 * The no-argument form delegates with a null card.
	 */
	public DealHighCard() {
		this(null);
	}

	public DealHighCard(String card) {
		super("dealHighCard");
		mCard = card;
	}

	public String getCard() {
		return mCard;
	}

	@Override
	public String toString() {
		return "DealHighCard{" +
				"mCard='" + mCard + '\'' +
				'}';
	}
}
