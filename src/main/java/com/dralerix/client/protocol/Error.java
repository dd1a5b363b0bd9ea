/*
 * An error message whose failed-operation and reason strings are set after construction through
 * setters. The nested enums map constants to their wire text through toString, and FailedTypes
 * lists the reasons that each failed operation can carry.
 */
package com.dralerix.client.protocol;

public class Error extends Message {
	private String mFailed;
	private String mReason;
	
	/**
	 * Both fields stay null until their setters run.
	 */
	public Error() {
		super("error");
	}
	
	public String getFailed() {
		return mFailed;
	}
	
	public String getReason() {
		return mReason;
	}
	
	public void setFailed(String failed) {
		mFailed = failed;
	}
	
	public void setReason(String reason) {
		mReason = reason;
	}
	
	public static enum ErrorReasons {
		NOT_FOUND("not_found"),
		TABLE_FULL("table_full"),
		WAITING_FOR_PLAYERS("waitingForPlayers");
		
		private final String mReasonText;
		
		private ErrorReasons(String reason) {
			mReasonText = reason;
		}
		
		@Override
		public String toString() {
			// Returns the wire text, so TABLE_FULL prints table_full rather than its constant
			// name.
			return mReasonText;
		}
	}
	
	public static enum FailedTypes {
		JOIN_TABLE("join_table", new ErrorReasons[]{ErrorReasons.NOT_FOUND, ErrorReasons.TABLE_FULL}),
		DEAL_CARDS("deal_cards", new ErrorReasons[]{ErrorReasons.WAITING_FOR_PLAYERS});
		
		private final String mFailedText;
		private final ErrorReasons[] mErrorReasons;
		
		private FailedTypes(String text, ErrorReasons[] reasons) {
			mFailedText = text;
			mErrorReasons = reasons;
		}
		
		public ErrorReasons[] getErrorReasons() {
			return mErrorReasons;
		}
		
		@Override
		public String toString() {
			return mFailedText;
		}
	}
}
