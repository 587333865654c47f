package com.um.walking.protocol;

/**
 * A failure talking to the server or the card; code -1 means the server could not be reached.
 */
public class WalkingException extends Exception {
	private static final long serialVersionUID = 1L;
	/**
	 * Stays 0 when the message-only constructor is used.
	 */
	private int code;

	public WalkingException(int code, String message) {
		super(message);
		this.code = code;
	}

	public WalkingException(String message) {
		super(message);
	}

	public int getCode() {
		return code;
	}
}
