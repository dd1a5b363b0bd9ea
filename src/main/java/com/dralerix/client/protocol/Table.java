/*
 * Immutable id and name of a table, with a nested enum that names table settings and their default
 * values.
 */
package com.dralerix.client.protocol;

public class Table {
	private final String mId;
	private final String mName;
	
	public Table(String id, String name) {
		mId = id;
		mName = name;
	}
	
	public String getId() {
		return mId;
	}
	
	public String getName() {
		return mName;
	}
	
	@Override
	public String toString() {
		// Prints the name, two spaces, then the id in parentheses, for example Main  (t1).
		return mName + "  (" + mId + ")";
	}

	public static enum Settings {
		SET_NAME_ALLOWED("setNameAllowed", new Boolean(true)),
		DECK_TYPE("deckType", "normal");

		private final String mSettingName;
		private final Object mDefaultValue;

		private Settings(String settingName, Object defaultValue) {
			mSettingName = settingName;
			mDefaultValue = defaultValue;
		}
		
		/**
		 * The defaults differ in type, a Boolean for SET_NAME_ALLOWED and a String for DECK_TYPE,
		 * so callers must cast the result.
		 */
		public Object getDefaultValue() {
			return mDefaultValue;
		}
		
		public String getName() {
			return mSettingName;
		}

		@Override
		public String toString() {
			return getName();
		}
	}
}
