/*
 * Checks the banner that MainActivity's ad_container holds, the container's GET helper against a
 * local HTTP server, and the ad-free flag kept in the simplecropimage Global's settings. Each test
 * runs on the fresh app state that AppTestBase sets up.
 */
package com.wellavio.cloud.notes.selfchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.google.android.gms.ads.AdView;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;

public class AdsTest extends AppTestBase {

	/** The banner of a started MainActivity, after the looper has run. */
	private AdView banner() {
		AdContainer ads = startMain().findViewById(R.id.ad_container);
		// The container must hold exactly one child, the AdView, before the cast below.
		assertEquals(1, ads.getChildCount());
		return (AdView) ads.getChildAt(0);
	}

	@Test
	public void bannerShownOnceLoadedSizedByOrientation() {
		AdView ad = banner();
		assertEquals(View.VISIBLE, ad.getVisibility());
		float density = ad.getResources().getDisplayMetrics().density;
		// The portrait banner is 320 by 50 dp rounded to pixels; at density 2 that is 640 by 100.
		assertEquals(Math.round(320 * density), ad.getWidth());
		assertEquals(Math.round(50 * density), ad.getHeight());

		// After switching to landscape, a newly started activity's banner spans the full screen
		// width and is 32 dp tall.
		RuntimeEnvironment.setQualifiers("+land");
		ad = banner();
		assertEquals(ad.getResources().getDisplayMetrics().widthPixels, ad.getWidth());
		assertEquals(Math.round(32 * density), ad.getHeight());

		AdContainer loading = new AdContainer(app, null);
		// After one posted task a new container's banner is still hidden; it shows only once the
		// looper drains.
		shadowOf(Looper.getMainLooper()).runOneTask();
		assertEquals(View.GONE, loading.getChildAt(0).getVisibility());
		idle();
		assertEquals(View.VISIBLE, loading.getChildAt(0).getVisibility());
	}

	@Test
	public void getJoinsTheLinesOfTheBodyOrGivesEmpty() throws Exception {
		// Port 0 lets the system pick a free port.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = "first\nsecond\n".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/ad";
		AdContainer ads = new AdContainer(app, null);
		try {
			// The body's lines are joined with nothing between them.
			assertEquals("firstsecond", ads.GET(url));
		} finally {
			server.stop(0);
		}
		// With the server stopped the request fails, and GET yields the empty string.
		assertEquals("", ads.GET(url));
	}

	@Test
	public void adFreeFlagIsKeptInSettings() {
		eu.janmuller.android.simplecropimage.Global settings = eu.janmuller.android.simplecropimage.Global.getInstance(app);
		assertFalse(settings.getIsAdFree());
		settings.setAdFreeAsTrue();
		assertTrue(settings.getIsAdFree());
		assertTrue(app.getSharedPreferences("Settings", 0).getBoolean("isadfree", false));
	}
}
