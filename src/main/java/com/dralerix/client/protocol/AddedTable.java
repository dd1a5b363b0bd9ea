/*
 * An addedTable message wrapping the Table it announces.
 */
package com.dralerix.client.protocol;

public class AddedTable extends TableMessage {
	public AddedTable(Table table) {
		super("addedTable", table);
	}
}
