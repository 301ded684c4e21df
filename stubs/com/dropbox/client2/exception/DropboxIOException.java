// Stand-in for the Dropbox v1 Android SDK (no registry serves it and its servers are gone).
package com.dropbox.client2.exception;

public class DropboxIOException extends DropboxException {
	public DropboxIOException(String message) {
		super(message);
	}
}
