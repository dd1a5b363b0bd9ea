/*
 * A revealedStreet message carrying a Ranking and nothing else.
 */
package com.dralerix.client.protocol;

public class RevealedStreet extends RankingMessage {
	public RevealedStreet(Ranking ranking) {
		super("revealedStreet", ranking);
	}
}
