package com.facebook.android;

/*
 * Stand-in for the Facebook Android SDK's DialogError: the log-in dialog could not be shown
 */
public class DialogError extends Throwable {

	private static final long serialVersionUID = 1L;

	public DialogError(String message) {
		super(message);
	}
}
