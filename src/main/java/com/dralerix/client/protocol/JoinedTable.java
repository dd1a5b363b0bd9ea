/*
 * A joinedTable message describing the table that was joined. Identity, player id, role, game
 * state, host flag and clients come from the constructor, while cards, hand id, pocket card state
 * and settings are filled in afterwards by setters.
 */
package com.dralerix.client.protocol;

import settings.SettingsMap;

import java.util.Arrays;

public class JoinedTable extends Message {
	private final String mId;
	private final String mName;
	private final String mRole;
	private final String mGameState;
	private final boolean mIsHost;
	private final Client[] mClients;
	private final int mPlayerID;
	/**
	 * Starts as an empty array, so getCards returns non-null unless setCards passes null.
	 */
	private String[] mCards = new String[0];
	/**
	 * Stays null, and mHandID stays 0, until their setters run.
	 */
	private String mPocketCardState;
	private int mHandID;
	
	/**
	 * Starts as an empty map; setSettings may replace it with null, which displaySeatingUI guards
	 * against.
	 */
	private SettingsMap<String> mSettings = new SettingsMap<>();
	
	public JoinedTable(String id, String name, int playerID, String role, String gameState, boolean isHost, Client[] clients) {
		super("joinedTable");
		mId = id;
		mName = name;
		mRole = role;
		mPlayerID = playerID;
		mGameState = gameState;
		mIsHost = isHost;
		mClients = clients;
	}
	
	/**
	 * True only when the value is present and reads true ignoring case, so TRUE yields true and
	 * yes yields false.
	 */
	public boolean displaySeatingUI(){
		return mSettings != null && mSettings.containsKey("displaySeatingUI") &&
				mSettings.get("displaySeatingUI") != null && "true".equals(mSettings.get("displaySeatingUI").toLowerCase());
	}
	
	public String[] getCards() {
		return mCards;
	}
	
	public Client[] getClients() {
		return mClients;
	}
	
	public String getGameState() {
		return mGameState;
	}
	
	public int getHandID() {
		return mHandID;
	}
	
	public String getId() {
		return mId;
	}
	
	public String getName() {
		return mName;
	}
	
	public int getPlayerID() {
		return mPlayerID;
	}
	
	public String getPocketCardState() {
		return mPocketCardState;
	}
	
	public String getRole() {
		return mRole;
	}
	
	public SettingsMap<String> getSettings() {
		return mSettings;
	}
	
	public boolean isIsHost() {
		return mIsHost;
	}
	
	public void setCards(String[] cards) {
		mCards = cards;
	}
	
	public void setHandID(int handID) {
		mHandID = handID;
	}
	
	public void setPocketCardState(String pocketCardState) {
		mPocketCardState = pocketCardState;
	}
	
	public void setSettings(SettingsMap<String> settings) {
		mSettings = settings;
	}
	
	@Override
	public String toString() {
		return "JoinedTable{" +
				"mId='" + mId + '\'' +
				", mName='" + mName + '\'' +
				", mRole='" + mRole + '\'' +
				", mGameState='" + mGameState + '\'' +
				", mIsHost=" + mIsHost +
				", mClients=" + (mClients==null?null:Arrays.asList(mClients)) +
				'}';
	}
}
