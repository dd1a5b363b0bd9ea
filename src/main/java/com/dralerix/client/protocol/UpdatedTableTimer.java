/*
 * Carries a dealing state and an optional next state under the message name "updatedTableTimer";
 * the one-argument constructor leaves the next state null.
 */
package com.dralerix.client.protocol;

public class UpdatedTableTimer extends Message {
    private final String mDealingState;
    private final String mNextState;

    public UpdatedTableTimer(String dealingState) {
        this(dealingState, null);
    }

    public UpdatedTableTimer(String dealingState, String nextState) {
        super("updatedTableTimer");
        mDealingState = dealingState;
        mNextState = nextState;
    }

    public String getDealingState() {
        return mDealingState;
    }

    public String getNextState() {
        return mNextState;
    }
}
