/*
 * An addedClient message carrying a table id and the Client it concerns.
 */
package com.dralerix.client.protocol;

public class AddedClient extends ClientMessage {
	public AddedClient(String tableId, Client client) {
		super("addedClient", tableId, client);
	}
}
