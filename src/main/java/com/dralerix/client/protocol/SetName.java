package com.dralerix.client.protocol;

public class SetName extends Message {
	private final String mName;

	/**
	 * Message of type "setName" that carries the player's name.
	 */
	public SetName(String name) {
		super("setName");
		mName = name;
	}
}
