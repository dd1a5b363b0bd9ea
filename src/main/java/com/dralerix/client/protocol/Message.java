/*
 * Base of the protocol messages; each holds its type string, which the subclass constructor fixes.
 */
package com.dralerix.client.protocol;

public class Message {
	public final String mType;
	
	public Message(String type) {
		mType = type;
	}
	
	public String getType() {
		return mType;
	}
	
	@Override
	public String toString() {
		return "Message{" +
			"mType='" + mType + '\'' +
			'}';
	}
}
