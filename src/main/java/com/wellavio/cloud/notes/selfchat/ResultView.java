/*
 * Edits one note file, whose path comes in the "txt path" extra, and offers Save, Delete and Share
 * in the action bar. Each text edit sets noteschanged and rebuilds the menu so that Save appears.
 * Saving writes the text back, clears the flag and rebuilds the menu again. Menu items are told
 * apart by their titles, not by ids.
 */
package com.wellavio.cloud.notes.selfchat;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.widget.EditText;

import java.io.File;

public class ResultView extends AppCompatActivity {
	boolean noteschanged=false;
	EditText resultedit=null;
	String filepath="";
	/**
	 * Last-modified time read when the note is opened. saveResult sets it back after writing, so a
	 * save keeps the file's original time.
	 */
	long filemodifieddate=0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_result_view);
		resultedit=(EditText)findViewById(R.id.ocr_result_edit);

		Bundle extra = getIntent().getExtras();
		if(extra != null){
			filepath = extra.getString("txt path");
			File notefile = new File(filepath);
			filemodifieddate=notefile.lastModified();
			resultedit.setText(Global.globalObj.readFile(notefile));

			String title=resultedit.getText().toString();
			// The title is the first 12 characters, so "Buy milk and bread" shows "Buy milk and".
			if(title.length()>12){
				title=title.substring(0,12);
			}
			setTitle(title);
		}

		// The listener is added after the text is loaded, so loading the note does not mark it
		// changed.
		resultedit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				noteschanged=true;
				ResultView.this.invalidateOptionsMenu();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if(noteschanged){
			MenuItem item=menu.add("Save");
			item.setIcon(R.drawable.ic_action_save).setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		SubMenu submenu = menu.addSubMenu("Action Item");
		submenu.add("Delete");
		submenu.add("Share");
		 // The header item of the submenu, shown in the action bar as the overflow icon.
		 MenuItem subMenuItem = submenu.getItem();
		 subMenuItem.setIcon(R.drawable.ic_menu_moreoverflow_normal_holo_light);
		 subMenuItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS);

		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if(item.getTitle().toString().equals("Save")){
			saveResult(filepath);
			// Cleared after saveResult returns, because its setText fires afterTextChanged and
			// sets the flag again.
			noteschanged=false;
			invalidateOptionsMenu();
		}else if(item.getTitle().toString().equals("Action Item")){
			// The submenu header only opens its submenu
		}else if(item.getTitle().equals("Delete")){
			File notefile = new File(filepath);
			if(notefile.exists()){
				// The local file is deleted first and then Global.deleteFile is called. The
				// activity closes only if the file existed.
				notefile.delete();
				Global.globalObj.deleteFile(notefile);
				finish();
			}
		}else if(item.getTitle().equals("Share")){
			String shareBody = resultedit.getText().toString().trim();
			// The text is trimmed, and a blank note shares nothing.
			if(!shareBody.equals("")){
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "SelfChat");
				sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
				startActivity(Intent.createChooser(sharingIntent, "Share via"));
			}
		}

		return true;
	}
	/**
	 * Writes the editor text, restores the stored modified time, then reads the file back to
	 * refresh the editor and the 12-character title.
	 */
	public void saveResult(String filepath){

		File localfile = new File(filepath);
		Global.globalObj.writeOnFile(resultedit.getText().toString(), localfile);
		localfile.setLastModified(filemodifieddate);

		resultedit.setText(Global.globalObj.readFile(new File(filepath)));
		String title=resultedit.getText().toString();
		if(title.length()>12){
			title=title.substring(0,12);
		}
		setTitle(title);
	}
}
