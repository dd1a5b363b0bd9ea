/*
 * An updatedClient message carrying a table id and the Client it concerns.
 */
package com.dralerix.client.protocol;

public class UpdatedClient extends ClientMessage {
	public UpdatedClient(String tableId, Client client) {
		super("updatedClient", tableId, client);
	}
}
