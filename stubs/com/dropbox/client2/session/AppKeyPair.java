// Stand-in for the Dropbox v1 Android SDK (no registry serves it and its servers are gone).
package com.dropbox.client2.session;

/** The app's key and secret. The stand-in signs in without them, so it keeps neither. */
public class AppKeyPair {

	public AppKeyPair(String key, String secret) {
	}
}
