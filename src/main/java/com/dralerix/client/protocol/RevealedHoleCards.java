/*
 * A revealedHoleCards message carrying a Ranking and nothing else.
 */
package com.dralerix.client.protocol;

public class RevealedHoleCards extends RankingMessage {
	public RevealedHoleCards(Ranking ranking) {
		super("revealedHoleCards", ranking);
	}
}
