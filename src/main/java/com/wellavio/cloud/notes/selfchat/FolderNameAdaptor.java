package com.wellavio.cloud.notes.selfchat;

import android.content.Context;
import android.graphics.Color;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

/**
 * Adapter over the folders: each row shows the folder's name and date, grayed while checked.
 */
public class FolderNameAdaptor extends TextAdaptor {

	public FolderNameAdaptor(Context mcontext, ArrayList<File> mlist,SparseBooleanArray sparebool)
	{
		super(mcontext, mlist, sparebool);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		File fdm = mKeValList.get(position);
		View v = minflater.inflate(R.layout.notes_row,null);
		((TextView)v.findViewById(R.id.li1)).setText(fdm.getName());
		Date filedate = new Date(fdm.lastModified());
		if(Global.globalObj.isToday(filedate))
		{
			((TextView)v.findViewById(R.id.dateleft)).setText(Global.globalObj.todaydateform.format(filedate));
		}
		else
		{
			((TextView)v.findViewById(R.id.dateleft)).setText(Global.globalObj.otherdateform.format(filedate));
		}
		if(sba!=null && sba.get(position))
		{
			v.setBackgroundColor(Color.LTGRAY);
		}
		return v;
	}
}
