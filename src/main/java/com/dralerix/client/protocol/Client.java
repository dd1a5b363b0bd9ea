/*
 * Immutable record of a client: a numeric id plus name, role and state strings, all set once in
 * the constructor.
 */
package com.dralerix.client.protocol;

public class Client {
	private final int mId;
	private final String mName;
	private final String mRole;
	private final String mState;
	
	public Client(int id, String name, String role, String state) {
		mId = id;
		mName = name;
		mRole = role;
		mState = state;
	}
	
	public int getId() {
		return mId;
	}
	
	public String getName() {
		return mName;
	}
	
	public String getRole() {
		return mRole;
	}
	
	public String getState() {
		return mState;
	}
	
	/**
	 * String fields are quoted in the output; the numeric id is not.
	 */
	@Override
	public String toString() {
		return "Client{" +
				"mId=" + mId +
				", mName='" + mName + '\'' +
				", mRole='" + mRole + '\'' +
				", mState='" + mState + '\'' +
				'}';
	}
}
