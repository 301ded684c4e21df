// Stand-in for the Dropbox v1 Android SDK (no registry serves it and its servers are gone).
package com.dropbox.client2.exception;

public class DropboxFileSizeException extends DropboxException {
	public DropboxFileSizeException(String message) {
		super(message);
	}
}
