/*
 * A removedClient message carrying a table id and the Client it concerns.
 */
package com.dralerix.client.protocol;

public class RemovedClient extends ClientMessage {
	public RemovedClient(String tableId, Client client) {
		super("removedClient", tableId, client);
	}
}
