/*
 * Shows one folder's notes in a ChatViewFragment. The folder name, taken from
 * Global.currentfolder, is a tappable action-bar title that opens a rename dialog. A rename moves
 * the directory on disk and calls Global.renameFolder, then one second later updates
 * Global.currentfolder, the title and the fragment's adapter. Search narrows the fragment's list
 * to notes whose contents match and keeps the previous list in allfiles so closing restores it.
 * Leaving by back or Up deletes the directory of a folder still named "newfolder", and only if it
 * is empty, since File.delete does not remove a non-empty directory.
 */
package com.wellavio.cloud.notes.selfchat;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

public class SingleNoteAct extends AppCompatActivity {

	/**
	 * Public; the search listeners below read and replace its lists.
	 */
	public ChatViewFragment chvf=null; 
	
	ArrayList<File> allfiles = null;
	ArrayList<File> searchresultfiles = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_single_note);		

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);


		FragmentManager fragmentManager = getSupportFragmentManager();
		chvf=new ChatViewFragment();
		fragmentManager.beginTransaction()
				.replace(R.id.fragment_container, chvf).commitAllowingStateLoss();



		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayShowCustomEnabled(true);
		final View cView = getLayoutInflater().inflate(R.layout.custom_action_bar, null);
		actionBar.setCustomView(cView);
		((TextView)cView.findViewById(R.id.title_str)).setText(" "+Global.currentfolder+ " ");
		// The placeholder name "newfolder" is not shown; blank padding stands in its place.
		if(Global.currentfolder.equals("newfolder")){
			((TextView)cView.findViewById(R.id.title_str)).setText("        ");
		}
		cView.findViewById(R.id.title_str).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// A one-line entry with each word capitalised, placed in a LinearLayout so margins
				// of 20 on the left and right can be applied.
				final EditText input = new EditText(SingleNoteAct.this);
				input.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
				input.setGravity(Gravity.TOP);
				input.setLines(1);
				LinearLayout ll = new LinearLayout(SingleNoteAct.this);
				ll.addView(input);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
				params.setMargins(20, 0, 20, 0);
				input.setLayoutParams(params);



				new AlertDialog.Builder(SingleNoteAct.this)
						.setTitle("Rename")
						.setView(ll)
						.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {

								// Surrounding spaces are trimmed, and a blank name gets a toast
								// instead.
								String value = input.getText().toString().trim();
								if(!value.equals("")){
									// The folder is renamed on disk first, then through
									// Global.renameFolder with the new name. A failed disk
									// rename, such as onto a folder that holds notes, stops here.
									File appDirectory = new File(Global.APP_FOLDER + "/" +Global.currentfolder+"/");
									File newFile = new File(Global.APP_FOLDER  + "/" +value+"/");
									boolean renamed=appDirectory.renameTo(newFile);
									Log.e("","rename"+renamed);
									if(!renamed){
										Toast.makeText(SingleNoteAct.this,"rename failed",Toast.LENGTH_LONG).show();
										return;
									}
									Global.globalObj.renameFolder(value);
									// The Handler posts on the thread that created it, here the UI
									// thread. Until the one-second delay ends,
									// Global.currentfolder still holds the old name.
									Handler handler = new Handler();
									handler.postDelayed(new Runnable() {
										@Override
										public void run() {
											Global.currentfolder=value;
											((TextView)cView.findViewById(R.id.title_str)).setText(" "+Global.currentfolder+ " ");
											// The fragment's adapter is rebuilt only after
											// Global.currentfolder holds the new name.
											chvf.setFileAdaptor();
										}
									}, 1000);

								}else{
									Toast.makeText(SingleNoteAct.this,"empty string not allowed",Toast.LENGTH_LONG).show();
								}
							}
						})
						.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// do nothing
							}
						}).show();
			}
		});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater=getMenuInflater();
		inflater.inflate(R.menu.menu_main, menu);

		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		SearchView searchView =(SearchView) menu.findItem(R.id.action_search).getActionView();

		if (null != searchView) {
			searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
			searchView.setIconifiedByDefault(true);
		}

		SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
			public boolean onQueryTextChange(String newText) {
				return false;
			}

			public boolean onQueryTextSubmit(String query) {
				Log.e("","SEARCH:"+query);
				// The list kept for onClose is only updated when results are not already on
				// screen, so repeated searches keep the original list.
				if(chvf.fileadaptor.mFileList != searchresultfiles)
					allfiles = chvf.fileadaptor.mFileList;
				searchFileForString(query);
				if(searchresultfiles!=null) {
					chvf.mlist = searchresultfiles;
					chvf.fileadaptor.mFileList = searchresultfiles;
					chvf.fileadaptor.notifyDataSetChanged();
				}
				return true;
			}
		};

		searchView.setOnQueryTextListener(queryTextListener);

		SearchView.OnCloseListener searchclose = new SearchView.OnCloseListener() {
			@Override
			public boolean onClose() {
				// allfiles is null when no search was submitted, and the list is then left as it
				// is.
				if(allfiles != null){
					chvf.mlist=allfiles;
					chvf.fileadaptor.mFileList=allfiles;
					chvf.fileadaptor.notifyDataSetChanged();
				}
				return false;
			}
		};
		searchView.setOnCloseListener(searchclose);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			case android.R.id.home:
				// Up leaves as back does, with the "newfolder" cleanup in onBackPressed.
				onBackPressed();

				break;

			default:
				break;
		}
		return true;
	}

	/**
	 * Reads each note in the kept list in full and keeps those whose text contains the query, case
	 * sensitive, in list order.
	 */
	private void searchFileForString(String searchquery) {
		searchresultfiles= new ArrayList<File>();
		for(File f : allfiles){
			String readfile = Global.globalObj.readFile(f);
			if(readfile.contains(searchquery)){
				searchresultfiles.add(f);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Only the placeholder folder is removed.
		if(Global.currentfolder.equals("newfolder")){
			File folderdirectory = new File(Global.APP_FOLDER,Global.currentfolder);
			if(folderdirectory.exists()){
				folderdirectory.delete();
			}
		}
		super.onBackPressed();
	}

}
