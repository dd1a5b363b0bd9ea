/*
 * An authenticate message carrying an intent string together with the Device that describes the
 * sender; toString prints both fields.
 */
package com.dralerix.client.protocol;

public class Authenticate extends Message {
	private String mIntent;
	private Device mDevice;
	
	public Authenticate(String intent, Device device) {
		super("authenticate");
		mIntent = intent;
		mDevice = device;
	}
	
	public Device getDevice() {
		return mDevice;
	}
	
	public String getIntent() {
		return mIntent;
	}
	
	@Override
	public String toString() {
		return "Authenticate{" +
				"mIntent='" + mIntent + '\'' +
				", mDevice=" + mDevice +
				'}';
	}
}
