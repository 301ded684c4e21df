/*
 * Covers the Dropbox link flow and the sync of notes with the remote store, which here is the
 * folder AppTestBase names. Local changes are queued as JSON files under SelfChat/oprations on
 * external storage and replayed in order; the tests check the remote tree, that the queue drains,
 * and what a refresh pulls down.
 */
package com.wellavio.cloud.notes.selfchat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Environment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

public class DropboxTest extends AppTestBase {

	@Test
	public void launchWithoutTokenOpensDropLinkWhichLinks() {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// With no saved token MainActivity finishes at once and starts DropLink.
		assertTrue(main.get().isFinishing());
		ActivityController<DropLink> link = Robolectric.buildActivity(DropLink.class, shadowOf(main.get()).getNextStartedActivity()).setup();
		// DropLink waits for the tap rather than moving on by itself.
		assertEquals(null, shadowOf(link.get()).getNextStartedActivity());
		link.get().findViewById(R.id.drop_link).performClick();
		// Resuming after the tap is what completes the link and stores the token.
		link.pause().resume();
		SharedPreferences prefs = app.getSharedPreferences("prefs", 0);
		assertEquals("oauth2:", prefs.getString("ACCESS_KEY", null));
		assertFalse(prefs.getString("ACCESS_SECRET", "").isEmpty());
		assertTrue(link.get().isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(link.get()).getNextStartedActivity().getComponent().getClassName());

		// Dropping the singleton makes the next MainActivity read the newly saved token.
		Global.globalObj = null;
		assertFalse(Robolectric.buildActivity(MainActivity.class).setup().get().isFinishing());
	}

	@Test
	public void oldOAuth1KeyAndSecretLoad() {
		// A key and secret not in the oauth2: form are loaded as an access token pair.
		app.getSharedPreferences("prefs", 0).edit().putString("ACCESS_KEY", "key").putString("ACCESS_SECRET", "secret").commit();
		assertFalse(Robolectric.buildActivity(MainActivity.class).setup().get().isFinishing());
		assertEquals("secret", Global.globalObj.mApi.getSession().getAccessTokenPair().secret);
	}

	@Test
	@Config(qualifiers = "fr")
	public void swipePullsMissingRemoteNotesOnly() throws Exception {
		File root = remote.getRoot();
		write(new File(root, "Trip/a.txt"), "remote a");
		write(new File(root, "Trip/b.txt"), "remote b");
		write(new File(root, "Trip/photo.jpg"), "jpg");
		// A directory whose name ends in .txt.
		new File(root, "Trip/d.txt").mkdirs();
		write(new File(root, "Home/c.txt"), "remote c");
		folder("Home", "local c");
		// Renamed so that Home/c.txt exists both locally and remotely, with different text.
		new File(Global.APP_FOLDER, "Home/note0.txt").renameTo(new File(Global.APP_FOLDER, "Home/c.txt"));
		MainActivity main = startMain();
		// The refresh listener is read from the layout by reflection and called directly, as a
		// swipe would.
		SwipeRefreshLayout swipe = main.findViewById(R.id.swipe_list);
		((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
		// It stays refreshing until the looper has run the sync's results.
		assertTrue(swipe.isRefreshing());
		idle();
		assertFalse(swipe.isRefreshing());
		File trip = new File(Global.APP_FOLDER, "Trip");
		assertEquals("remote a", Global.globalObj.readFile(new File(trip, "a.txt")));
		assertEquals("remote b", Global.globalObj.readFile(new File(trip, "b.txt")));
		// Only missing .txt files are pulled: the image, the directory named d.txt and the
		// existing local c.txt are left alone.
		assertFalse(new File(trip, "photo.jpg").exists());
		assertFalse(new File(trip, "d.txt").exists());
		assertEquals("local c", Global.globalObj.readFile(new File(Global.APP_FOLDER, "Home/c.txt")));
		assertTrue(rows((ListView) main.findViewById(R.id.folder_list)).contains("Trip"));
	}

	private static File queue(String name) {
		return new File(Environment.getExternalStorageDirectory(), "SelfChat/" + name);
	}

	@Test
	public void changesAreReplayedInOrderOnTheStore() throws Exception {
		startMain();
		Global g = Global.globalObj;
		File root = remote.getRoot();
		File dir = folder("Jobs");
		Global.currentfolder = "Jobs";
		File a = new File(dir, "a.txt");
		g.writeOnFile("alpha", a);
		idle();
		g.writeOnFile("beta", new File(dir, "b.txt"));
		idle();
		g.writeOnFile("[X]alpha", a);
		idle();
		// The rewrite of a.txt reaches the store, replacing alpha.
		assertEquals("[X]alpha", g.readFile(new File(root, "Jobs/a.txt")));
		g.deleteFile(new File(dir, "b.txt"));
		idle();
		assertArrayEquals(new String[] {"a.txt"}, new File(root, "Jobs").list());
		g.movetoFolder(a, "Done");
		idle();
		assertTrue(new File(root, "Done/a.txt").exists());
		// Renames the current folder, Jobs, to Work; Done came from the move above.
		g.renameFolder("Work");
		idle();
		assertArrayEquals(new String[] {"Done", "Work"}, sorted(root.list()));
		g.deleteFolder("Done");
		idle();
		assertArrayEquals(new String[] {"Work"}, root.list());
		// Every queued operation was replayed and removed.
		assertEquals(0, queue("oprations").list().length);
	}

	@Test
	public void loggedOutQueuesNothing() throws Exception {
		File dir = folder("Jobs", "one");
		Global.globalObj.writeOnFile("two", new File(dir, "two.txt"));
		Global.globalObj.deleteFile(new File(dir, "note0.txt"));
		Global.globalObj.deleteFolder("Jobs");
		assertEquals(0, queue("oprations").list().length);
		assertEquals(0, remote.getRoot().list().length);
	}

	@Test
	public void retryableFailuresWaitWhileOthersAreDropped() throws Exception {
		startMain();
		Global g = Global.globalObj;
		File note = new File(folder("Jobs"), "n.txt");
		Global.currentfolder = "Jobs";
		// A plain file as the root makes the upload fail, and that failure keeps its operation
		// queued.
		System.setProperty("dropbox.stub.root", remote.newFile("unwritable").getPath());
		g.writeOnFile("kept", note);
		idle();
		File[] waiting = queue("oprations").listFiles();
		assertEquals(1, waiting.length);
		JSONObject op = new JSONObject(g.readFile(waiting[0]));
		// Type 0 is the operation this file write queued, stored with the note's absolute path.
		assertEquals(0, op.getInt("operationtype"));
		assertEquals(note.getAbsolutePath(), op.getString("filepath"));
		assertEquals(0, queue("failed").list().length);

		System.setProperty("dropbox.stub.root", remote.getRoot().getPath());
		// An unparseable queue entry and, on the next line, a delete of a file never uploaded:
		// both must leave the queue.
		write(new File(queue("oprations"), "9.txt"), "not json");
		g.deleteFile(new File(note.getParentFile(), "never-uploaded.txt"));
		idle();
		// With the root restored the kept write succeeds and the queue ends empty.
		assertEquals("kept", g.readFile(new File(remote.getRoot(), "Jobs/n.txt")));
		assertEquals(0, queue("oprations").list().length);

		// Clearing the token unlinks the session, so later writes are neither queued nor recorded
		// as failed.
		g.mApi.getSession().setOAuth2AccessToken(null);
		g.writeOnFile("unlinked", new File(note.getParentFile(), "u.txt"));
		idle();
		assertEquals(0, queue("oprations").list().length);
		assertEquals(0, queue("failed").list().length);
	}
}
