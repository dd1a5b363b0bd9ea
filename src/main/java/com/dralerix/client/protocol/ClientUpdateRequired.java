/*
 * A clientUpdateRequired message with no payload beyond its type.
 */
package com.dralerix.client.protocol;

public class ClientUpdateRequired extends Message {
	public ClientUpdateRequired() {
		super("clientUpdateRequired");
	}
}
