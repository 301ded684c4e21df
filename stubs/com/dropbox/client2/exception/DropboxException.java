// Stand-in for the Dropbox v1 Android SDK (no registry serves it and its servers are gone).
package com.dropbox.client2.exception;

/** Any failure of a Dropbox call. */
public class DropboxException extends Exception {
	public DropboxException(String message) {
		super(message);
	}
}
