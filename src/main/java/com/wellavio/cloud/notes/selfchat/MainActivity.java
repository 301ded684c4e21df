/*
 * Hosts the FoldersFragment, connects Global's sync callbacks to it, sends the user to DropLink
 * when not logged in, and runs folder search from the action bar. onCreate sets up Global and its
 * Dropbox link and publishes refreshui as a static field, so code without a reference to this
 * activity can reach the fragment. A search puts a result list in place of the fragment's and
 * adapter's list and keeps the previous list in allfiles, so closing the search view restores it.
 * The floating new-note button is hidden while results are shown.
 */
package com.wellavio.cloud.notes.selfchat;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import java.io.File;
import java.util.ArrayList;

public class MainActivity extends AppCompatActivity {

	/**
	 * Static, and replaced with a new instance on each onCreate. Each callback checks ff for null
	 * before using it.
	 */
	public static RefreshUiInterface refreshui =null;
	ArrayList<File> allfiles = null;
	ArrayList<File> searchresultfiles = null;

	FoldersFragment ff = null;
	/**
	 * Lets onResume skip the reload on the first resume, since createView has just loaded the
	 * list.
	 */
	boolean isfirsttime=true;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_activity);

		// getInstance is called before the first Global.globalObj use below.
		Global.getInstance(this);
		Global.globalObj.initDropbox();
		refreshui=new RefreshUiInterface() {
			@Override
			public void startRefresh() {
				if(ff!=null){
					// Calls the fragment directly, with no switch to the UI thread.
					ff.setRefreshForNotes(true);
				}
			}

			@Override
			public void stopRefresh() {
				if(ff!=null){
					ff.setRefreshForNotes(false);
				}
			}

			@Override
			public void onDownloadFoldr() {
				if(ff!=null){
					// The reload is posted through runOnUiThread, so the list and adapter are
					// touched on the UI thread whatever thread calls this.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ff.reloadFolders();
						}
					});
				}
			}

			@Override
			public void onDownloadFile() {
			}
		};


		FragmentManager fragmentManager = getSupportFragmentManager();
		ff = new FoldersFragment();
		// commitAllowingStateLoss lets the commit go ahead even if the activity state is already
		// saved.
		fragmentManager.beginTransaction()
				.replace(R.id.fragment_container, ff).commitAllowingStateLoss();

		initInstances();
	}

	@Override
	protected void onResume() {
		Global.globalObj.whileOnResume();
		// When not logged in, DropLink is started and this activity finishes, yet the rest of
		// onResume still runs.
		if(!Global.globalObj.isLoggedIn()){
			Intent dropintent=new Intent(MainActivity.this,DropLink.class);
			startActivity(dropintent);
			finish();
		}
		if(!isfirsttime){
			ff.reloadFolders();
		}
		isfirsttime=false;
		super.onResume();
	}

	private void initInstances() {

	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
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
				// The current list is kept so onClose can restore it after the results replace it.
				// While results are shown, the list kept before them stays.
				if(ff.fileadaptor.mFileList != searchresultfiles)
					allfiles = ff.fileadaptor.mFileList;
				searchFileForString(query);
				ff.mlist=searchresultfiles;
				ff.fileadaptor.mFileList=searchresultfiles;
				ff.fileadaptor.notifyDataSetChanged();
				// The new-note button stays hidden until the search view closes.
				ff.container.findViewById(R.id.buttonFloat1).setVisibility(View.GONE);
				return true;
			}
		};

		SearchView.OnCloseListener searchclose = new SearchView.OnCloseListener() {
			@Override
			public boolean onClose() {
				// allfiles is null when no search was submitted, and then only the button is
				// restored. Returning false keeps SearchView's own close behaviour.
				if(allfiles != null){
					ff.mlist=allfiles;
					ff.fileadaptor.mFileList=allfiles;
					ff.fileadaptor.notifyDataSetChanged();
				}
				ff.container.findViewById(R.id.buttonFloat1).setVisibility(View.VISIBLE);
				return false;
			}
		};

		searchView.setOnQueryTextListener(queryTextListener);
		searchView.setOnCloseListener(searchclose);


		return true;
	}

	/**
	 * A folder matches if its name contains the query, or if any file inside reads as containing
	 * it; both tests are case sensitive. continue skips reading the files of a folder whose name
	 * already matches, and break adds each folder at most once. Query "milk" matches a folder
	 * named "Shopping" if one of its notes contains "milk".
	 */
	private void searchFileForString(String searchquery) {
		searchresultfiles= new ArrayList<File>();
		for(File f : allfiles){
			if(f.getName().contains(searchquery)){
				searchresultfiles.add(f);
				continue;
			}

			File[] listfiles=f.listFiles();
			for(File sf : listfiles) {
				String readfile = Global.globalObj.readFile(sf);
				if (readfile.contains(searchquery)) {
					searchresultfiles.add(f);
					break;
				}
			}
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

}
