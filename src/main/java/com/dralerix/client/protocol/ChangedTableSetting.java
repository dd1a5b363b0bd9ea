/*
 * A changedTableSetting message naming one table setting and its new value, both as strings.
 */
package com.dralerix.client.protocol;

public class ChangedTableSetting extends Message {
	private final String mSetting;
	private final String mNewValue;

	/**
	 * Arguments come value first, then setting name.
	 */
	public ChangedTableSetting(String newValue, String setting) {
		super("changedTableSetting");
		mSetting = setting;
		mNewValue = newValue;
	}

	public String getNewValue() {
		return mNewValue;
	}

	public String getSetting() {
		return mSetting;
	}
}
