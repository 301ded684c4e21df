// Stand-in for the Dropbox v1 Android SDK (no registry serves it and its servers are gone).
package com.dropbox.client2.exception;

/** The server refused the call: error holds the HTTP status, body its message. */
public class DropboxServerException extends DropboxException {
	public static final int _401_UNAUTHORIZED = 401;
	public static final int _403_FORBIDDEN = 403;
	public static final int _404_NOT_FOUND = 404;
	public static final int _507_INSUFFICIENT_STORAGE = 507;

	public static class Body {
		public String error;
		public String userError;
	}

	public final int error;
	public final Body body = new Body();

	public DropboxServerException(int error, String message) {
		super(error + " " + message);
		this.error = error;
		body.error = message;
	}
}
