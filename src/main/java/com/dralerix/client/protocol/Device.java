/*
 * Describes the sending device for authentication. Identity and system strings come from the
 * constructor, while the protocol version, client version and client build are fixed inside it.
 * Getters expose most fields, and toString prints only the identity and system ones.
 */
package com.dralerix.client.protocol;

public class Device {
	private final int mProtocolVersion;
	private final String mId;
	private final String mName;
	private final String mModel;
	private final String mPlayerName;
	private final String mSystemName;
	private final String mSystemVersion;
	private final int mUserInterfaceIdiom;
	private final String mClientVersion;
	private final String mClientBuild;

	/**
	 * The argument order puts playerName before model, which differs from the field order.
	 */
	public Device(String id, String name, String playerName, String model, String systemName, String systemVersion, int userInterfaceIdiom) {
		// This value and the two client values below ignore the arguments, so every Device reports
		// the same ones.
		mProtocolVersion = 8;
		mId = id;
		mName = name;
		mPlayerName = playerName;
		mModel = model;
		mSystemName = systemName;
		mSystemVersion = systemVersion;
		mUserInterfaceIdiom = userInterfaceIdiom;
		mClientVersion = "3.6.3";
		// The build number is stored as its decimal string.
		mClientBuild = String.valueOf(790);
	}

	public int getProtocolVersion() {
		return mProtocolVersion;
	}

	public String getClientVersion() {
		return mClientVersion;
	}

	public String getId() {
		return mId;
	}

	public String getModel() {
		return mModel;
	}

	public String getName() {
		return mName;
	}

	public String getSystemName() {
		return mSystemName;
	}

	public String getSystemVersion() {
		return mSystemVersion;
	}

	public int getUserInterfaceIdiom() {
		return mUserInterfaceIdiom;
	}

	@Override
	public String toString() {
		// The idiom int is quoted like a string in the output.
		return "Device{" +
			"mId='" + mId + '\'' +
			", mName='" + mName + '\'' +
			", mModel='" + mModel + '\'' +
			", mSystemName='" + mSystemName + '\'' +
			", mSystemVersion='" + mSystemVersion + '\'' +
			", mUserInterfaceIdiom='" + Integer.toString(mUserInterfaceIdiom) + '\'' +
			'}';
	}
}
