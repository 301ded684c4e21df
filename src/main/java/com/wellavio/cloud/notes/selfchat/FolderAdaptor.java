package com.wellavio.cloud.notes.selfchat;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * One plain text row per string: the choices of ChatViewFragment's dialogs.
 */
public class FolderAdaptor extends ArrayAdapter<String> {

	public FolderAdaptor(Context mcontext, ArrayList<String> mlist)
	{
		super(mcontext, android.R.layout.simple_list_item_1, mlist);
	}
}
