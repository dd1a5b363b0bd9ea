/*
 * Base for messages about one Table; subclasses fix the type string, but toString prints
 * TableMessage rather than the subclass type.
 */
package com.dralerix.client.protocol;

public class TableMessage extends Message {
	private final Table mTable;
	
	public TableMessage(String type, Table table) {
		super(type);
		mTable = table;
	}
	
	public Table getTable() {
		return mTable;
	}
	
	@Override
	public String toString() {
		return "TableMessage{" +
				"mTable=" + mTable +
				'}';
	}
}
