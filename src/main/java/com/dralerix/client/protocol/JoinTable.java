/*
 * A joinTable message carrying the id of the table to join.
 */
package com.dralerix.client.protocol;

public class JoinTable extends Message {
	private final String mId;
	
	public JoinTable(String id) {
		super("joinTable");
		mId = id;
	}
	
	public String getId() {
		return mId;
	}
	
	@Override
	public String toString() {
		return "JoinTable{" +
				"mId='" + mId + '\'' +
				'}';
	}
}
