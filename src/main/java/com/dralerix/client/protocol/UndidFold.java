/*
 * An undidFold message naming the Client it concerns.
 */
package com.dralerix.client.protocol;

public class UndidFold extends Message {
	private final Client mClient;

	public UndidFold(Client client) {
		super("undidFold");
		mClient = client;
	}

	public Client getClient() {
		return mClient;
	}
}
