/*
 * Base for the Robolectric tests. Before each test it clears the static Global and
 * MainActivity.refreshui, runs AsyncTasks inline, points the remote store's root at a per-test
 * temporary folder and creates Global again. Its helpers link a token, start activities and follow
 * their intents, drain the main looper, build note folders with rising timestamps and read list
 * rows as text.
 */
package com.wellavio.cloud.notes.selfchat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Starts each test with a new app state, the Dropbox stand-in's store in a temporary folder. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	@Rule
	public TemporaryFolder remote = new TemporaryFolder();
	Context app;
	/**
	 * Shared clock for folder(): every note and folder it writes moves it on by one minute, so
	 * later calls always get later modification times and list order is fixed.
	 */
	long time = 1500000000000L;

	@Before
	public void resetApp() {
		app = RuntimeEnvironment.getApplication();
		Global.globalObj = null;
		MainActivity.refreshui = null;
		// Background work runs on the calling thread instead of on an executor.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The root is read from a system property, so a test can repoint it mid-run, as
		// DropboxTest does.
		System.setProperty("dropbox.stub.root", remote.getRoot().getPath());
		Global.getInstance(app);
	}

	/** Saves a token as Global's storeAuth does. */
	void link() {
		app.getSharedPreferences("prefs", 0).edit().putString("ACCESS_KEY", "oauth2:").putString("ACCESS_SECRET", "token").commit();
	}

	ActivityController<MainActivity> mainController;

	MainActivity startMain() {
		link();
		// setup() drives create, start and resume; idle() then runs what those posted.
		mainController = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		return mainController.get();
	}

	/** Back in MainActivity from the screen it opened. */
	void returnToMain() {
		// Pausing and resuming replays the callbacks an activity gets when it comes back to the
		// front.
		mainController.pause().resume();
		idle();
	}

	<T extends Activity> T follow(Activity from, Class<T> expected) {
		// Takes the intent the activity last started, so each call consumes one intent.
		Intent intent = shadowOf(from).getNextStartedActivity();
		T next = Robolectric.buildActivity(expected, intent).setup().get();
		idle();
		return next;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A folder under APP_FOLDER holding files of the given text, each later than the one before. */
	File folder(String name, String... notes) throws IOException {
		File dir = new File(Global.APP_FOLDER, name);
		dir.mkdirs();
		for (int i = 0; i < notes.length; i++) {
			write(new File(dir, "note" + i + ".txt"), notes[i]).setLastModified(time += 60000);
		}
		// The folder is stamped after its notes, so it is the newest of them.
		dir.setLastModified(time += 60000);
		return dir;
	}

	static File write(File f, String text) throws IOException {
		f.getParentFile().mkdirs();
		FileWriter w = new FileWriter(f);
		w.write(text);
		w.close();
		return f;
	}

	/** The texts of each row's first TextView, as the list shows them. */
	static List<String> rows(ListView list) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Passing null asks the adapter for a new row at each position.
			texts.add(firstText(list.getAdapter().getView(i, null, list)).toString());
		}
		return texts;
	}

	static CharSequence firstText(View v) {
		if (v instanceof TextView) {
			return ((TextView) v).getText();
		}
		// Depth-first: the first TextView in child order wins; null when there is none.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			CharSequence t = firstText(((ViewGroup) v).getChildAt(i));
			if (t != null) {
				return t;
			}
		}
		return null;
	}

	static void tapRow(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		idle();
	}

	static String[] sorted(String[] names) {
		// Sorts in place, since File.list gives no set order.
		java.util.Arrays.sort(names);
		return names;
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}
}
