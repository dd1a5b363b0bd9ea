/*
 * A backgroundStateChanged message holding a boxed flag, which may be null.
 */
package com.dralerix.client.protocol;

public class BackgroundStateChanged extends Message {
	private Boolean inBackground;

	public BackgroundStateChanged(Boolean inBackground) {
		super("backgroundStateChanged");
		this.inBackground = inBackground;
	}
}
