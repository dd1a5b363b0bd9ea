/*
 * An undidRevealHoleCards message carrying only a Ranking.
 */
package com.dralerix.client.protocol;

public class UndidRevealHoleCards extends RankingMessage {
	public UndidRevealHoleCards(Ranking ranking) {
		super("undidRevealHoleCards", ranking);
	}
}
