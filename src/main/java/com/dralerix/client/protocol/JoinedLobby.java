/*
 * A joinedLobby message carrying an array of Tables, which toString prints element by element and
 * shows as null when the array is null.
 */
package com.dralerix.client.protocol;

import java.util.Arrays;

public class JoinedLobby extends Message {
	private final Table[] mTables;
	
	public JoinedLobby(Table[] tables) {
		super("joinedLobby");
		mTables = tables;
	}
	
	public Table[] getTables() {
		return mTables;
	}
	
	@Override
	public String toString() {
		return "JoinedLobby{" +
				"mTables=" + (mTables==null?null:Arrays.asList(mTables)) +
				'}';
	}
}
