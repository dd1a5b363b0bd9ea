/*
 * A folded message naming the Client it concerns.
 */
package com.dralerix.client.protocol;

public class Folded extends Message {
	private final Client mClient;

	public Folded(Client client) {
		super("folded");
		mClient = client;
	}

	public Client getClient() {
		return mClient;
	}
}
