/*
 * Drives the note screens end to end: the folder list in MainActivity, one folder's notes in
 * SingleNoteAct, ResultView for a single note, and Global's image helpers. Tests build folders
 * with AppTestBase.folder, tap rows and dialog items, then check both the views and the files
 * under Global.APP_FOLDER, and for edits also the remote store.
 */
package com.wellavio.cloud.notes.selfchat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Paint;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import java.io.File;
import java.util.Arrays;

public class NotesTest extends AppTestBase {

	@Test
	public void folderListShowsNewestFirstWithNameAndDate() throws Exception {
		folder("Older", "a");
		File newer = folder("Newer", "b");
		ListView list = startMain().findViewById(R.id.folder_list);
		// Newer was written a minute after Older, so newest first puts it on top.
		assertEquals(Arrays.asList("Newer", "Older"), rows(list));
		View row = list.getAdapter().getView(0, null, list);
		// The date shown is the folder's lastModified formatted by otherdateform.
		assertEquals(Global.globalObj.otherdateform.format(newer.lastModified()), ((TextView) row.findViewById(R.id.dateleft)).getText().toString());
	}

	@Test
	public void newNoteSavesIntoFolderNamedByItsStart() {
		MainActivity main = startMain();
		main.findViewById(R.id.buttonFloat1).performClick();
		SingleNoteAct act = follow(main, SingleNoteAct.class);
		// The floating button creates an empty newfolder before the editor opens.
		assertTrue(new File(Global.APP_FOLDER, "newfolder").isDirectory());
		EditText editor = act.findViewById(R.id.editnotes);
		View buttons = act.findViewById(R.id.notes_ed_btn);
		editor.setText("   ");
		// Any text, even blanks, shows the save and cancel buttons.
		assertEquals(View.VISIBLE, buttons.getVisibility());
		act.findViewById(R.id.save_notes).performClick();
		// Saving blanks writes no note.
		assertEquals(0, ((ListView) act.findViewById(R.id.file_list)).getAdapter().getCount());
		editor.setText("draft");
		act.findViewById(R.id.cancel_notes).performClick();
		// Cancel clears the draft and hides the buttons again.
		assertEquals("", editor.getText().toString());
		assertEquals(View.GONE, buttons.getVisibility());

		editor.setText("Buy milk and eggs tomorrow");
		act.findViewById(R.id.save_notes).performClick();
		// The folder is named by the note's first 18 characters: "Buy milk and eggs " counts
		// 3+1+4+1+3+1+4+1 = 18, trailing space included.
		File folder = new File(Global.APP_FOLDER, "Buy milk and eggs ");
		String[] notes = folder.list();
		assertEquals(1, notes.length);
		// The note file is named by six dash-separated digit groups, the first of four digits.
		assertTrue(notes[0].matches("\\d{4}-\\d\\d-\\d\\d-\\d\\d-\\d\\d-\\d\\d\\.txt"));
		// The placeholder newfolder no longer exists once the note is saved.
		assertFalse(new File(Global.APP_FOLDER, "newfolder").exists());
		assertEquals(Arrays.asList("Buy milk and eggs tomorrow"), rows(act.findViewById(R.id.file_list)));

		act.finish();
		// Coming back shows the new folder in MainActivity's list.
		returnToMain();
		assertEquals(Arrays.asList("Buy milk and eggs "), rows(main.findViewById(R.id.folder_list)));
	}

	@Test
	public void backFromUnsavedNewFolderRemovesIt() {
		MainActivity main = startMain();
		main.findViewById(R.id.buttonFloat1).performClick();
		follow(main, SingleNoteAct.class).onBackPressed();
		// Backing out without saving removes the empty newfolder.
		assertFalse(new File(Global.APP_FOLDER, "newfolder").exists());
	}

	@Test
	public void openFolderListsNotesOldestFirst() throws Exception {
		File dir = folder("Trip", "[X]passport", "tickets");
		android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(20, 20, android.graphics.Bitmap.Config.ARGB_8888);
		File img = new File(dir, "photo.jpg");
		java.io.FileOutputStream out = new java.io.FileOutputStream(img);
		bmp.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		// Stamped after both notes, so the image is listed last.
		img.setLastModified(time += 60000);
		MainActivity main = startMain();
		tapRow(main.findViewById(R.id.folder_list), 0);
		SingleNoteAct act = follow(main, SingleNoteAct.class);
		// The title is the folder name padded by one space on each side.
		assertEquals(" Trip ", ((TextView) act.findViewById(R.id.title_str)).getText().toString());
		ListView list = act.findViewById(R.id.file_list);
		// Oldest first, the reverse of the folder list.
		assertEquals(Arrays.asList("[X]passport", "tickets", "photo.jpg"), rows(list));
		TextView struck = list.getAdapter().getView(0, null, list).findViewById(R.id.li1);
		// A leading [X] marks a note as struck through; the row text keeps the prefix.
		assertTrue((struck.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
		TextView plain = list.getAdapter().getView(1, null, list).findViewById(R.id.li1);
		assertEquals(0, plain.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG);
		// Image rows also carry a thumbnail in thumb_img.
		assertNotNull(((ImageView) list.getAdapter().getView(2, null, list).findViewById(R.id.thumb_img)).getDrawable());
	}

	private SingleNoteAct openFolder(String name) {
		MainActivity main = startMain();
		ListView folders = main.findViewById(R.id.folder_list);
		// Looks the row up by its text, since positions follow modification times.
		tapRow(folders, rows(folders).indexOf(name));
		return follow(main, SingleNoteAct.class);
	}

	@Test
	public void noteActionsEditShareDeleteStrike() throws Exception {
		File dir = folder("Jobs", "first", "second");
		SingleNoteAct act = openFolder("Jobs");
		ListView list = act.findViewById(R.id.file_list);

		tapRow(list, 0);
		// Item 0 of the row dialog loads the note into the editor.
		shadowOf(dialog()).clickOnItem(0);
		EditText editor = act.findViewById(R.id.editnotes);
		assertEquals("first", editor.getText().toString());
		editor.setText("first, edited");
		act.findViewById(R.id.save_notes).performClick();
		// Still two files, so the edit replaced the note rather than adding one; the edited note
		// now lists last.
		assertEquals(2, dir.list().length);
		assertEquals(Arrays.asList("second", "first, edited"), rows(list));

		tapRow(list, 0);
		// Item 1 shares: the chooser's EXTRA_INTENT is an ACTION_SEND carrying the note text.
		shadowOf(dialog()).clickOnItem(1);
		android.content.Intent chooser = shadowOf(act).getNextStartedActivity();
		android.content.Intent send = chooser.getParcelableExtra(android.content.Intent.EXTRA_INTENT);
		assertEquals(android.content.Intent.ACTION_SEND, send.getAction());
		assertEquals("second", send.getStringExtra(android.content.Intent.EXTRA_TEXT));

		tapRow(list, 0);
		// Item 3 toggles the [X] prefix, both in the file and in the remote store; a second tap
		// removes it.
		shadowOf(dialog()).clickOnItem(3);
		assertEquals("[X]second", Global.globalObj.readFile(new File(dir, "note1.txt")));
		assertEquals("[X]second", Global.globalObj.readFile(new File(remote.getRoot(), "Jobs/note1.txt")));
		tapRow(list, 0);
		shadowOf(dialog()).clickOnItem(3);
		assertEquals("second", Global.globalObj.readFile(new File(dir, "note1.txt")));

		tapRow(list, 1);
		// Row 1 holds first, edited, stored as note0; item 2 deletes it locally and remotely.
		shadowOf(dialog()).clickOnItem(2);
		assertFalse(new File(dir, "note0.txt").exists());
		assertFalse(new File(remote.getRoot(), "Jobs/note0.txt").exists());
		assertEquals(Arrays.asList("second"), rows(list));
	}

	/** Long-presses the rows, then taps the action mode's menu item. */
	private static void actOnChecked(ListView list, int item, int... positions) {
		for (int p : positions) {
			// Checking a row starts the list's action mode, whose menu then takes the item.
			list.setItemChecked(p, true);
		}
		// The mode is held privately by the list, so it is read by reflection.
		android.view.ActionMode mode = org.robolectric.util.ReflectionHelpers.getField(list, "mChoiceActionMode");
		mode.getMenu().performIdentifierAction(item, 0);
		idle();
	}

	@Test
	public void moveNotesToExistingAndNewFolder() throws Exception {
		File other = folder("Other");
		File dir = folder("Inbox", "a", "b", "c");
		SingleNoteAct act = openFolder("Inbox");
		ListView list = act.findViewById(R.id.file_list);

		actOnChecked(list, R.id.moveto, 0, 2);
		// The chooser lists folder names; the test finds Other by its text.
		shadowOf(dialog()).clickOnItem(rows(dialog().getListView()).indexOf("Other"));
		// Positions 0 and 2 were note0 and note2, the oldest and the newest.
		assertArrayEquals(new String[] {"note0.txt", "note2.txt"}, sorted(other.list()));
		assertArrayEquals(new String[] {"note1.txt"}, dir.list());
		assertEquals(Arrays.asList("b"), rows(list));

		actOnChecked(list, R.id.moveto, 0);
		shadowOf(dialog()).clickOnItem(rows(dialog().getListView()).indexOf("New Folder"));
		android.app.AlertDialog name = dialog();
		((EditText) shadowOf(name).getView()).setText("New Folder");
		name.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// New Folder is refused as a name, with a toast, and nothing moves.
		assertEquals("Invalid folder name", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		assertArrayEquals(new String[] {"note1.txt"}, dir.list());

		// No positions: the selection and action mode left open by the refused attempt still hold
		// b.
		actOnChecked(list, R.id.moveto);
		shadowOf(dialog()).clickOnItem(rows(dialog().getListView()).indexOf("New Folder"));
		name = dialog();
		((EditText) shadowOf(name).getView()).setText("Later");
		name.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertArrayEquals(new String[] {"note1.txt"}, new File(Global.APP_FOLDER, "Later").list());
		assertEquals(0, dir.list().length);
		// The last note is gone, so the open folder's list is empty.
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void renameFolderFromTitle() throws Exception {
		folder("Draft", "text");
		SingleNoteAct act = openFolder("Draft");
		TextView title = act.findViewById(R.id.title_str);
		rename(title, "  ");
		// A blank name is refused and the folder stays.
		assertEquals("empty string not allowed", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		assertTrue(new File(Global.APP_FOLDER, "Draft").exists());

		rename(title, "Final");
		assertFalse(new File(Global.APP_FOLDER, "Draft").exists());
		assertArrayEquals(new String[] {"note0.txt"}, new File(Global.APP_FOLDER, "Final").list());
		// The rename carries the notes along and retitles the screen.
		assertEquals(" Final ", title.getText().toString());
		assertEquals(Arrays.asList("text"), rows(act.findViewById(R.id.file_list)));

		folder("Other", "kept");
		rename(title, "Other");
		// Renaming onto an existing folder fails and leaves the title, currentfolder and files as
		// they were.
		assertEquals("rename failed", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		assertEquals(" Final ", title.getText().toString());
		assertEquals("Final", Global.currentfolder);
		assertArrayEquals(new String[] {"note0.txt"}, new File(Global.APP_FOLDER, "Final").list());
	}

	/** Taps the title, types the name and taps Ok, then waits out the title's update. */
	private static void rename(TextView title, String name) {
		title.performClick();
		// The dialog's view is a group whose first child is the name field.
		android.app.AlertDialog rename = dialog();
		((EditText) ((android.view.ViewGroup) shadowOf(rename).getView()).getChildAt(0)).setText(name);
		rename.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// Advances the clock by a second so posts delayed up to then also run.
		org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
	}

	private static android.support.v7.widget.SearchView searchView(android.app.Activity act) {
		idle();
		// Breadth-first over every view in the window; the test fails when no SearchView is found.
		java.util.ArrayDeque<View> views = new java.util.ArrayDeque<View>();
		views.add(act.getWindow().getDecorView());
		while (!views.isEmpty()) {
			View v = views.poll();
			if (v instanceof android.support.v7.widget.SearchView) {
				return (android.support.v7.widget.SearchView) v;
			}
			for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				views.add(((android.view.ViewGroup) v).getChildAt(i));
			}
		}
		throw new AssertionError("no SearchView");
	}

	/** Clears the query, then taps the close button, as a user closes the search. */
	private static void closeSearch(android.support.v7.widget.SearchView search) {
		search.setQuery("", false);
		search.findViewById(android.support.v7.appcompat.R.id.search_close_btn).performClick();
		idle();
	}

	@Test
	public void searchNotesInFolder() throws Exception {
		folder("Shop", "milk", "bread", "oat milk");
		SingleNoteAct act = openFolder("Shop");
		ListView list = act.findViewById(R.id.file_list);
		android.support.v7.widget.SearchView search = searchView(act);
		// Opened before querying, as a user would.
		search.setIconified(false);
		search.setQuery("milk", true);
		// Notes match on their text and keep their oldest-first order.
		assertEquals(Arrays.asList("milk", "oat milk"), rows(list));
		search.setQuery("bread", true);
		assertEquals(Arrays.asList("bread"), rows(list));
		closeSearch(search);
		// Closing restores the full list.
		assertEquals(Arrays.asList("milk", "bread", "oat milk"), rows(list));
	}

	@Test
	public void searchFoldersByNameOrContent() throws Exception {
		folder("Recipes", "flour");
		folder("Garden", "roses");
		folder("Work", "recipes for success");
		MainActivity main = startMain();
		ListView list = main.findViewById(R.id.folder_list);
		android.support.v7.widget.SearchView search = searchView(main);
		search.setIconified(false);
		// "ecipes" is in the name Recipes and in Work's text "recipes for success", so both match,
		// newest first, while Garden does not.
		search.setQuery("ecipes", true);
		assertEquals(Arrays.asList("Work", "Recipes"), rows(list));
		// The floating add button is hidden while searching and shown again after.
		assertEquals(View.GONE, main.findViewById(R.id.buttonFloat1).getVisibility());
		search.setQuery("roses", true);
		// A match on note text alone finds Garden.
		assertEquals(Arrays.asList("Garden"), rows(list));
		closeSearch(search);
		assertEquals(Arrays.asList("Work", "Garden", "Recipes"), rows(list));
		assertEquals(View.VISIBLE, main.findViewById(R.id.buttonFloat1).getVisibility());
	}

	@Test
	public void deleteCheckedFoldersAfterYes() throws Exception {
		File a = folder("A", "one");
		File b = folder("B", "two");
		File c = folder("C", "three");
		ListView list = startMain().findViewById(R.id.folder_list);
		actOnChecked(list, R.id.delete, 0);
		// No keeps the checked folder, C.
		dialog().getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(c.exists());
		assertEquals(Arrays.asList("C", "B", "A"), rows(list));

		// Positions 0 and 2 are C and A in newest-first order; B, between them, survives with its
		// note.
		actOnChecked(list, R.id.delete, 0, 2);
		dialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(c.exists());
		assertFalse(a.exists());
		assertTrue(new File(b, "note0.txt").exists());
		assertEquals(Arrays.asList("B"), rows(list));
	}

	@Test
	public void importPickedFileIntoCurrentFolder() throws Exception {
		folder("Docs", "readme");
		File picked = new File(remote.newFolder("picked"), "scan.png");
		java.io.FileOutputStream out = new java.io.FileOutputStream(picked);
		android.graphics.Bitmap.createBitmap(30, 40, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		SingleNoteAct act = openFolder("Docs");
		// Request code 2 with an OK result and a file Uri copies the picked file into the open
		// folder.
		act.chvf.onActivityResult(2, android.app.Activity.RESULT_OK, new android.content.Intent().setData(android.net.Uri.fromFile(picked)));
		assertTrue(new File(Global.APP_FOLDER, "Docs/scan.png").exists());
		ListView list = act.findViewById(R.id.file_list);
		// It joins the list after readme and gets a thumbnail.
		assertEquals(Arrays.asList("readme", "scan.png"), rows(list));
		assertNotNull(((ImageView) list.getAdapter().getView(1, null, list).findViewById(R.id.thumb_img)).getDrawable());
	}

	@Test
	public void imageNotesSavedUpdatedAndThumbnailed() throws Exception {
		// The image goes into whatever Global.currentfolder names.
		Global.currentfolder = "Pics";
		String path = Global.globalObj.saveImageBitmap(android.graphics.Bitmap.createBitmap(1400, 1800, android.graphics.Bitmap.Config.ARGB_8888));
		File saved = new File(path);
		assertEquals(new File(Global.APP_FOLDER, "Pics").getCanonicalPath(), saved.getParentFile().getCanonicalPath());
		assertTrue(saved.getName().matches("\\d{4}(-\\d\\d){5}\\.jpg"));
		android.graphics.Bitmap thumb = Global.globalObj.getThumbImg(saved);
		// The 1400 by 1800 bitmap yields a 140 by 180 thumbnail, one tenth per side.
		assertEquals(140, thumb.getWidth());
		assertEquals(180, thumb.getHeight());

		// Updating rewrites the same path and returns it.
		assertEquals(path, Global.globalObj.updateImageBitmap(android.graphics.Bitmap.createBitmap(700, 300, android.graphics.Bitmap.Config.ARGB_8888), path));
		thumb = Global.globalObj.getThumbImg(saved);
		assertEquals(175, thumb.getWidth());
		// 700 by 300 becomes 175 by 75, one quarter per side.
		assertEquals(75, thumb.getHeight());
	}

	@Test
	public void resultViewEditsSavesDeletesAndShares() throws Exception {
		File dir = folder("Long", "A note longer than twelve");
		File note = new File(dir, "note0.txt");
		long modified = note.lastModified();
		android.content.Intent start = new android.content.Intent(app, ResultView.class).putExtra("txt path", note.getPath());
		org.robolectric.android.controller.ActivityController<ResultView> controller = org.robolectric.Robolectric.buildActivity(ResultView.class, start).setup();
		ResultView act = controller.get();
		// The title is the first 12 characters of the note.
		assertEquals("A note longe", act.getTitle().toString());
		android.view.Menu menu = new android.support.v7.view.menu.MenuBuilder(act);
		act.onCreateOptionsMenu(menu);
		assertEquals("Action Item", menu.getItem(0).getTitle().toString());
		// Before any edit only one item is shown; after the edit below, a second item with a
		// submenu follows it.
		assertEquals(1, menu.size());

		((EditText) act.findViewById(R.id.ocr_result_edit)).setText("Short");
		menu = new android.support.v7.view.menu.MenuBuilder(act);
		act.onCreateOptionsMenu(menu);
		// Saving writes the text yet keeps the file's modification time, and retitles the screen.
		act.onOptionsItemSelected(menu.getItem(0));
		assertEquals("Short", Global.globalObj.readFile(note));
		assertEquals(modified, note.lastModified());
		assertEquals("Short", act.getTitle().toString());

		// Submenu item 1 shares the text; item 0 deletes the note and finishes the screen.
		act.onOptionsItemSelected(menu.getItem(1).getSubMenu().getItem(1));
		android.content.Intent send = shadowOf(act).getNextStartedActivity().getParcelableExtra(android.content.Intent.EXTRA_INTENT);
		assertEquals("Short", send.getStringExtra(android.content.Intent.EXTRA_TEXT));

		act.onOptionsItemSelected(menu.getItem(1).getSubMenu().getItem(0));
		assertFalse(note.exists());
		assertTrue(act.isFinishing());
	}
}
