/*
 * A removedTable message wrapping the Table it refers to.
 */
package com.dralerix.client.protocol;

public class RemovedTable extends TableMessage {
	public RemovedTable(Table table) {
		super("removedTable", table);
	}
}
