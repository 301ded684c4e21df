package com.wellavio.cloud.notes.selfchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DropboxTest {
	@Before
	public void reset() {
		Global.globalObj = null;
	}

	@Test
	public void launchWithoutTokenOpensDropLink() {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		assertTrue(main.get().isFinishing());
		assertEquals(DropLink.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
	}
}
