/*
 * A settings message that reads typed values out of its SettingsMap. The boolean and int getters
 * go through getBooleanValue and getIntValue, which return the given default when the map is null,
 * the key is absent or the conversion throws.
 */
package com.dralerix.client.protocol;

import settings.SettingsMap;

import java.util.ArrayList;

public class Settings extends Message {
	private final SettingsMap mSettings;
	
	public Settings(SettingsMap settings) {
		super("settings");
		mSettings = settings;
	}

	/**
	 * Returns an empty array when the key is absent or maps to null.
	 */
	public String[] getRecommendedCongestionAvoidanceAlgorithms() {
		String[] recommendations = new String[0];

		if(mSettings.containsKey("tcp_congestion")) {
			@SuppressWarnings("unchecked")
			final ArrayList<String> values = (ArrayList<String>) mSettings.get("tcp_congestion");

			if(values != null) {
				recommendations = values.toArray(new String[0]);
			}
		}

		return recommendations;
	}

	public int getTcpKeepCnt() {
		// Negative values clamp to zero, so a stored -5 gives 0.
		return Math.max(0, getIntValue("tcp_keepcnt", 0));
	}

	public int getTcpKeepIdle(){
		return Math.max(0, getIntValue("tcp_keepidle", 0));
	}
	
	public int getTcpKeepIntvl(){
		return Math.max(0, getIntValue("tcp_keepintvl", 0));
	}

	public boolean isAlternateDeckEnabled() {
		return getBooleanValue("alternate_deck", true);
	}
	
	public boolean isDelayedAckDisabled(){
		// The result is inverted, so an absent key reports true.
		return !getBooleanValue("tcp_delayed_ack", false);
	}
	
	public boolean isKeepaliveEnabled(){
		return getBooleanValue("tcp_keepalive", false);
	}

	private boolean getBooleanValue(String key, boolean defaultValue) {
		boolean value = defaultValue;

		try {
			if(mSettings != null && mSettings.containsKey(key)) {
				// Only text equal to true ignoring case gives true; yes gives false, not the
				// default.
				value = Boolean.valueOf(mSettings.get(key).toString());
			}
		} catch(Exception e) {
			/* Use the default */
		}

		return value;
	}
	
	private int getIntValue(String key, int defaultValue){
		int value = defaultValue;

		try {
			if(mSettings != null && mSettings.containsKey(key)) {
				// The value is parsed as a double and truncated, so 30.0 gives 30 and 7.9 gives 7.
				value = Double.valueOf(mSettings.get(key).toString()).intValue();
			}
		
		} catch(Exception e) {
			/* Use the default */
		}

		return value;
	}
}
