/*
 * Pins Global's small rules: how readFile rebuilds text, the same-day checks, the thumbnail sample
 * size and how a short first note names its folder.
 */
package com.wellavio.cloud.notes.selfchat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.GregorianCalendar;

public class RulesTest extends AppTestBase {

	@Test
	public void readFileRejoinsLinesAndTrimsTheLastNewline() throws Exception {
		File dir = folder("Read", "a\r\nb\n", "\n", "c");
		// CRLF comes back as a plain newline and the final newline is dropped.
		assertEquals("a\nb", Global.globalObj.readFile(new File(dir, "note0.txt")));
		// A file holding only a newline still reads as one newline.
		assertEquals("\n", Global.globalObj.readFile(new File(dir, "note1.txt")));
		assertEquals("c", Global.globalObj.readFile(new File(dir, "note2.txt")));
		// A missing file reads as empty, not as an error.
		assertEquals("", Global.globalObj.readFile(new File(dir, "missing.txt")));
	}

	@Test
	public void sameDayNeedsSameYearAndDay() {
		Global g = Global.globalObj;
		// Minutes apart on the same date count as one day; the same date a year later does not,
		// nor do the two sides of midnight at year end.
		assertTrue(g.isSameDay(new GregorianCalendar(2020, 4, 1, 0, 1).getTime(), new GregorianCalendar(2020, 4, 1, 23, 59).getTime()));
		assertFalse(g.isSameDay(new GregorianCalendar(2020, 4, 1).getTime(), new GregorianCalendar(2021, 4, 1).getTime()));
		assertFalse(g.isSameDay(new GregorianCalendar(2020, 11, 31, 23, 59).getTime(), new GregorianCalendar(2021, 0, 1, 0, 0).getTime()));
		assertTrue(g.isToday(new java.util.Date()));
		assertFalse(g.isToday(new java.util.Date(System.currentTimeMillis() - 86400000L)));
		try {
			g.isSameDay(null, new java.util.Date());
			// Reached only if null is accepted; the expected exception skips it.
			throw new AssertionError("null accepted");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void sampleSizeScalesTheLongerSideWhicheverWayRound() {
		// Each case is width, height and expected size for a 140 by 180 target: 3000 by 4000 gives
		// 22 either way round, 1400 by 1900 gives 10, 100 by 150 gives 1, and so do -1 bounds.
		int[][] cases = { { 3000, 4000, 22 }, { 4000, 3000, 22 }, { 1400, 1900, 10 }, { 100, 150, 1 }, { -1, -1, 1 } };
		for (int[] c : cases) {
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.outWidth = c[0];
			o.outHeight = c[1];
			assertEquals(c[0] + "x" + c[1], c[2], Global.globalObj.calculateInSampleSize(o, 140, 180));
		}
	}

	@Test
	public void shortFirstNoteNamesTheFolderWhole() {
		link();
		Global.currentfolder = "newfolder";
		SingleNoteAct act = Robolectric.buildActivity(SingleNoteAct.class).setup().get();
		idle();
		((EditText) act.findViewById(R.id.editnotes)).setText("Call mom");
		act.findViewById(R.id.save_notes).performClick();
		// "Call mom" is shorter than the 18-character name limit, so the folder takes the whole
		// text and newfolder is gone.
		assertArrayEquals(new String[] { "Call mom" }, new File(Global.APP_FOLDER).list());
	}
}
