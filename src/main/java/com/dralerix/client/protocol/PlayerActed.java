/*
 * A playerActed message whose flag tells whether dealing is unlocked.
 */
package com.dralerix.client.protocol;

public class PlayerActed extends Message {
	private final boolean mUnlockDeal;

	public PlayerActed(boolean unlockDeal) {
		super("playerActed");
		mUnlockDeal = unlockDeal;
	}

	public boolean getUnlockDeal() {
		return mUnlockDeal;
	}
}
