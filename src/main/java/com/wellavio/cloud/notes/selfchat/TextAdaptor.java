/*
 * Turns a list of files into list rows: a file whose name contains ".txt" is read as note text,
 * and any other file gets a thumbnail from FileOpen plus its name. getView chooses the row type,
 * then passes every row to showDateAndCheck, which adds the modification date and grays the row if
 * its position is marked in the SparseBooleanArray. The list and the marks are passed in by the
 * caller, which can change them and have the list redrawn.
 */
package com.wellavio.cloud.notes.selfchat;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

public class TextAdaptor extends BaseAdapter {

	public TextAdaptor(Context mcontext, ArrayList<File> mlist,SparseBooleanArray sparsebool)
	{
		minflater = LayoutInflater.from(mcontext);
		context = mcontext;
		mFileList = mlist;
        sba = sparsebool;
		
	}
	String lastheader = "null";

	public void setFirstVisiblePos(int p)
	{
		firstVisPos = p;
	}
	public void setLastVisiblePos(int p)
	{
		lastVisPos =p;
	}


	
	LayoutInflater minflater = null;
	Context context = null;
	int firstVisPos =0;
	int lastVisPos = 0;
	/**
	 * getCount reads this list's size, so it must be non-null before the adapter is attached; the
	 * constructor is where it is set.
	 */
	public  ArrayList<File> mFileList=null;
	/**
	 * Keyed by row position, not by file; null turns the gray highlight off entirely.
	 */
	SparseBooleanArray sba = null;

	public int getCount() {
		return mFileList.size();
	}
	/**
	 * getItem returns null and getItemId returns 0 for every row, so callers that need the file
	 * must index mFileList themselves.
	 */
	public Object getItem(int position) 
	{
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		   // convertView is never reused, so each call inflates a fresh row and no styling carries
		   // over from a previous file.
		   View v = null;
		    File fdm = mFileList.get(position);
			    // The test is a substring match, so a name like "a.txt.jpg" also takes the note
			    // branch.
			    if(fdm.getName().contains(".txt"))
			    {
			    	v = minflater.inflate(R.layout.notes_row,null);
			    	TextView textvi = (TextView)v.findViewById(R.id.li1);
			    	String texttoshow = Global.globalObj.readFile(fdm);
			    	textvi.setText(texttoshow);
			    	// notes starting with "[X]" are shown struck through
				    if(texttoshow.startsWith("[X]"))
				    {
				    	textvi.setPaintFlags(textvi.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				    }
				}
			    else
			    {
			    	v = minflater.inflate(R.layout.filerow,null);
			    	FileOpen fop = new FileOpen();
			    	// If the thumbnail fails with an IOException, the trace is printed and the row
			    	// keeps the layout's default image; the file name below is still filled in.
			    	try {
			    		ImageView imgview = (ImageView)v.findViewById(R.id.thumb_img);
						imgview.setImageBitmap(fop.getFileThumb(context,fdm));
					} catch (IOException e) {
						e.printStackTrace();
					}
			    	TextView filenameview = (TextView)v.findViewById(R.id.file_name);
			    	filenameview.setText(fdm.getName());
			    	
			    }
			    // Shared by both row types, so notes and other files all get a date and the
			    // checked highlight.
			    showDateAndCheck(v, fdm, position);
		    return v;
	   }

	/** Fills a row's dateleft with the file's date and grays the row while it is checked. */
	void showDateAndCheck(View v, File fdm, int position) {
			    Date filedate = new Date(fdm.lastModified());
		        // Today's files use todaydateform and older ones use otherdateform.
		        if(Global.globalObj.isToday(filedate))
		        {
		        	((TextView)v.findViewById(R.id.dateleft)).setText(Global.globalObj.todaydateform.format(filedate));
		        }
		        else
		        {
		        	((TextView)v.findViewById(R.id.dateleft)).setText(Global.globalObj.otherdateform.format(filedate));
		        }
			
             if(sba!=null)
             {
            	 // Positions that were never set read as false, so only marked rows turn gray.
            	 if(sba.get(position))
	             {
            		 v.setBackgroundColor(Color.LTGRAY);
	             }
             }
	}


}
