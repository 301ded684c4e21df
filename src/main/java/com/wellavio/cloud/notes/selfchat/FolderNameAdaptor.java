/*
 * Builds each folder row from the inherited file list: it inflates notes_row afresh, writes the
 * folder's name into li1, then leaves the date and the checked look to the inherited
 * showDateAndCheck.
 */
package com.wellavio.cloud.notes.selfchat;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

/**
 * Adapter over the folders: each row shows the folder's name and date, grayed while checked.
 */
public class FolderNameAdaptor extends TextAdaptor {

	public FolderNameAdaptor(Context mcontext, ArrayList<File> mlist,SparseBooleanArray sparsebool)
	{
		super(mcontext, mlist, sparsebool);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		File fdm = mFileList.get(position);
		// convertView is ignored, so every call returns a new row.
		View v = minflater.inflate(R.layout.notes_row,null);
		((TextView)v.findViewById(R.id.li1)).setText(fdm.getName());
		showDateAndCheck(v, fdm, position);
		return v;
	}
}
