/*
 * A leftTable message carrying the id of the table that was left.
 */
package com.dralerix.client.protocol;

public class LeftTable extends Message {
	private final String mId;
	
	public LeftTable(String id) {
		super("leftTable");
		mId = id;
	}
	
	public String getId() {
		return mId;
	}
	
	@Override
	public String toString() {
		return "LeftTable{" +
				"mId='" + mId + '\'' +
				'}';
	}
}
