/*
 * Lists the folders under Global.APP_FOLDER, most recently modified first, and lets the user open
 * one, start a new one, pull to sync, or long-press to select and delete several. setFolderList
 * rebuilds mlist from disk, createView hands that list to a FolderNameAdaptor, and reloadFolders
 * re-reads the disk and gives the adapter the new list. The chosen folder reaches SingleNoteAct
 * through the static Global.currentfolder, not through the Intent. mlist and the adapter's
 * mFileList must hold the same list, because clicks and deletions use list positions to index into
 * mlist.
 */
package com.wellavio.cloud.notes.selfchat;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class FoldersFragment extends Fragment {
	/**
	 * Root view of the fragment, built in onCreateView. Its name hides the onCreateView parameter,
	 * and MainActivity reads it to find the floating button.
	 */
	ViewGroup container = null;
	Context mContext = null;
	FolderNameAdaptor fileadaptor = null;
	/**
	 * The folders now on screen. setFolderList and the search in MainActivity replace it, and
	 * deleteFolder removes entries from it.
	 */
	ArrayList<File> mlist = null;
	File folderdirectory = null;
	/**
	 * Set only in createView, so setRefreshForNotes must not run before the view exists.
	 */
	private SwipeRefreshLayout swipeRefreshLayout;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent; the framework attaches the returned view itself.
		this.container = (ViewGroup) inflater.inflate(
				R.layout.folderviewfrag, null);
		mContext = this.container.getContext();
		createView();
		return this.container;
	}
	
	/**
	 * MainActivity's startRefresh and stopRefresh call this to show or hide the pull-to-refresh
	 * spinner.
	 */
	public void setRefreshForNotes(boolean value){
		swipeRefreshLayout.setRefreshing(value);
	}
	
	public void createView(){
		getActivity().setTitle("Notes");
		ListView folderlist = (ListView) container.findViewById(R.id.folder_list);
		
		// Must run before the adapter is built, since the adapter is given mlist.
		setFolderList();
		fileadaptor = new FolderNameAdaptor(mContext,mlist, null);
		folderlist.setAdapter(fileadaptor);
		// A long press starts an action mode driven by the MultiChoiceModeListener below.
		folderlist.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);	
		
		 swipeRefreshLayout = (SwipeRefreshLayout) container.findViewById(R.id.swipe_list);
		 swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			 @Override
			 public void onRefresh() {
				 // The spinner keeps turning until setRefreshForNotes(false) runs, which
				 // MainActivity's stopRefresh does.
				 Global.globalObj.startSync();
			} });
		
		folderlist.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
			@Override
			public boolean onActionItemClicked(final ActionMode mode,MenuItem item) {
				boolean handled = false;
				switch(item.getItemId()){
				case R.id.delete:
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setMessage("Are you sure, Want to delete these notes?");
					builder.setPositiveButton("Yes",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// deleteFolder runs before mode.finish because it reads the
									// checked positions, which the list may clear once the action
									// mode ends.
									deleteFolder();
									mode.finish();
								}
							});
					builder.setNegativeButton("No",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									mode.finish();
								}
							});
					AlertDialog alert = builder.create();
					alert.show();

					// Returning true marks the delete click as consumed.
					handled = true;
					break;
				default:
					break;
				}
				return handled;
			}
			// The first pass deletes each checked folder that still exists, on disk and through
			// Global. The second pass removes those entries from mlist. Both passes walk the
			// ascending keys from the end, so higher positions go first and lower ones stay valid.
			// With [A,B,C,D] and positions 1 and 3 checked, D is removed and then B, leaving
			// [A,C]. The valueAt test skips positions that were checked and then unchecked, which
			// stay in the array as false.
			private void deleteFolder(){
				SparseBooleanArray sba=folderlist.getCheckedItemPositions();
				for(int index=sba.size()-1;index>=0;index--){
					if(sba.valueAt(index)){
						int keyofpos = sba.keyAt(index);
						if(mlist.get(keyofpos).exists()){
							Global.globalObj.deleteDirectory(mlist.get(keyofpos));
							Global.globalObj.deleteFolder(mlist.get(keyofpos).getName());
						}
					}
				}
				for(int index=sba.size()-1;index>=0;index--){
					if(sba.valueAt(index)){
						int keyofpos = sba.keyAt(index);
						mlist.remove(keyofpos);
					}
				}
				// Points the adapter at the shortened list and redraws it.
				fileadaptor.mFileList=mlist;
				fileadaptor.notifyDataSetChanged();
			}
			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				MenuInflater inflater=mode.getMenuInflater();
				inflater.inflate(R.menu.action_menu_delete, menu);
				// Returning true lets the action mode start with the delete menu.
				return true;
			}
			@Override
			public void onDestroyActionMode(ActionMode mode) {
				
			}
			@Override
			public boolean onPrepareActionMode(final ActionMode mode, Menu menu) {
				return false;
			}
			@Override
			public void onItemCheckedStateChanged(ActionMode mode,int position, long id, boolean checked) {
				
				final int checkedCount=folderlist.getCheckedItemCount();
				long[] longposids = folderlist.getCheckedItemIds();
				Log.e("","getCheckedItemIds:"+longposids);
				SparseBooleanArray posarr = folderlist.getCheckedItemPositions();
				// The adapter is given the checked positions so it can draw the selection; the
				// title then reads like "2 Selected".
				fileadaptor.sba=posarr;
				
				fileadaptor.notifyDataSetChanged();
				Log.e("","getCheckedItemPositions:"+posarr);
				mode.setTitle(checkedCount+" Selected");
			}
		});
		
		folderlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
												@Override
												public void onItemClick(AdapterView<?> parent,View view, int position, long id) {
													// SingleNoteAct reads this name in its onCreate.
													Global.currentfolder=mlist.get(position).getName();
													Intent intent = new Intent(getActivity(), SingleNoteAct.class);
													startActivity(intent);
												
												}
											});
		
		container.findViewById(R.id.buttonFloat1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// "newfolder" marks a folder still being created. SingleNoteAct shows a blank
				// title for it and deletes its directory on back.
				Global.currentfolder="newfolder";
				Intent intent = new Intent(getActivity(), SingleNoteAct.class);
				startActivity(intent);
			}
		});
	}
	
	
	/**
	 * Called from MainActivity on each resume after the first and after a folder download. It
	 * reloads from disk and so drops any search results on screen.
	 */
	public void reloadFolders(){
		
		setFolderList();
		fileadaptor.mFileList=mlist;
		fileadaptor.notifyDataSetChanged();
		
	}
	
	/**
	 * listFiles gives null when the directory is missing or cannot be read, and the list then
	 * stays empty. Each Pair reads lastModified once, so the sort keys stay fixed while sorting.
	 * Modified times 100, 300 and 200 come out in the order 300, 200, 100.
	 */
	private void setFolderList(){
		File docdir = new File(Global.APP_FOLDER);
		File[] doclistfiles = docdir.listFiles();
		mlist=new ArrayList<File>();
		if(doclistfiles!=null && doclistfiles.length>0){
			Pair[] pairs = new Pair[doclistfiles.length];
			for (int i = 0; i < doclistfiles.length; i++) {
			    pairs[i]=new Pair(doclistfiles[i]);
			}
			Arrays.sort(pairs);
			for (int i = 0; i < doclistfiles.length; i++) {
				doclistfiles[i] = pairs[i].f;
			}
		    mlist = new ArrayList<File>(Arrays.asList(doclistfiles));
		}
	}
	// Sorts folders newest first by last modified time
	class Pair implements Comparable<Pair> { 
	    /**
	     * Last-modified time, read once in the constructor.
	     */
	    public long t; 
	    public File f; 

	    public Pair(File file) { 
	       f = file; 
	       t = file.lastModified(); 
	    } 

	    @Override
	    public int compareTo(Pair o) { 
	      long u = o.t; 
	      // Returns 1 when this item is older, which puts newer items first. Comparing the values
	      // instead of subtracting them keeps long results out of the int return.
	      return t < u ? 1 : t == u ? 0 : -1;
	    } 
	  } 
}
