/*
 * Base for client messages at a table; subclasses supply the type string, the table id and the
 * Client.
 */
package com.dralerix.client.protocol;

public class ClientMessage extends Message {
	private final String mId;
	private final Client mClient;
	
	public ClientMessage(String type, String tableId, Client client) {
		super(type);
		// The id held here is the table id, not the client's own id.
		mId = tableId;
		mClient = client;
	}
	
	public Client getClient() {
		return mClient;
	}
	
	public String getId() {
		return mId;
	}
	
	@Override
	public String toString() {
		return mType + "{" +
				"mId='" + mId + '\'' +
				", mClient=" + mClient +
				'}';
	}
}
