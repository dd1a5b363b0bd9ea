/*
 * Holds one MotionEvent; unlike the protocol messages, it has no Message type.
 */
package com.dralerix.client.protocol;

import android.view.MotionEvent;

public class TouchedActionBar {
	private final MotionEvent mMotionEvent;
	
	public TouchedActionBar(MotionEvent event) {
		mMotionEvent = event;
	}
	
	public MotionEvent getMotionEvent() {
		return mMotionEvent;
	}
}
