// Stand-in for the Dropbox v1 Android SDK (no registry serves it and its servers are gone).
// Sign-in is not rebuilt: startOAuth2Authentication records a successful sign-in with a made-up
// token at once, which finishAuthentication then takes into the session.
package com.dropbox.client2.android;

import android.content.Context;

import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;

import java.util.UUID;

public class AndroidAuthSession {
	private String oauth2AccessToken;
	private AccessTokenPair accessTokenPair;
	private String pendingToken;

	public AndroidAuthSession(AppKeyPair appKeyPair) {
	}

	public void startOAuth2Authentication(Context context) {
		pendingToken = "stand-in-" + UUID.randomUUID();
	}

	/** True after a started sign-in succeeded and before finishAuthentication takes it. */
	public boolean authenticationSuccessful() {
		return pendingToken != null;
	}

	public void finishAuthentication() throws IllegalStateException {
		if (pendingToken == null) {
			throw new IllegalStateException("No sign-in to finish");
		}
		oauth2AccessToken = pendingToken;
		pendingToken = null;
	}

	public boolean isLinked() {
		return oauth2AccessToken != null || accessTokenPair != null;
	}

	public String getOAuth2AccessToken() {
		return oauth2AccessToken;
	}

	public void setOAuth2AccessToken(String token) {
		oauth2AccessToken = token;
	}

	public AccessTokenPair getAccessTokenPair() {
		return accessTokenPair;
	}

	public void setAccessTokenPair(AccessTokenPair pair) {
		accessTokenPair = pair;
	}
}
