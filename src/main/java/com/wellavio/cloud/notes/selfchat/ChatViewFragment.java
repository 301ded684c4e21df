/*
 * A fragment that lists the note files of the folder named by Global.currentfolder, oldest first
 * by modification time, above an editor for writing or editing notes. onCreateView inflates the
 * layout and calls createView, which calls setFileAdaptor to build mlist and the TextAdaptor
 * before wiring the editor, so both exist before any listener runs. Saving, deleting, striking,
 * moving and activity results change files through Global.globalObj and then rebuild or edit mlist
 * and notify the adapter. savefilepath holds the note being edited; when it is empty, the next
 * save creates a new file.
 */
package com.wellavio.cloud.notes.selfchat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class ChatViewFragment extends Fragment {
    /**
     * Request codes matched in onActivityResult; only NEW_FILE, CROPIMG and HANDWRITE lead to work
     * there.
     */
    private static final int NEW_PICTURE = 1;
    private static final int NEW_FILE = 2;
    private static final int CAMERA = 3;
    private static final int CROPIMG = 4;
    private static final int HANDWRITE = 5;

    ViewGroup container=null;
    Context mContext=null;
    /**
     * Holds mlist by reference. setFileList always builds a new list, so every caller reassigns
     * fileadaptor.mFileList before notifying.
     */
    TextAdaptor fileadaptor=null;
    ArrayList<File> mlist=null;
    File folderdirectory=null;
    /**
     * Absolute path of the note opened through Edit. When it is empty, Save writes a new
     * timestamped file. Cancel and saveResult reset it to empty.
     */
    String savefilepath="";
    /**
     * Set in createView; showSoftKey and the save listener look the same view up again by id into
     * local variables.
     */
    private EditText edited=null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        this.container=(ViewGroup) inflater.inflate(
                R.layout.chatviewfrag, null);
        mContext =this.container.getContext();
       
        createView();
    	
        return this.container;
    }
    /**
     * Overwrites the file at filepath with the full, untrimmed editor text, then clears
     * savefilepath so the next save creates a new note.
     */
    public void saveResult(String filepath){
		File localfile=new File(filepath);
		Global.globalObj.writeOnFile(edited.getText().toString(), localfile);
		savefilepath="";
	}
    private void showSoftKey(){
    	EditText edited=(EditText)container.findViewById(R.id.editnotes);
		edited.requestFocus();
		((InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(edited, InputMethodManager.SHOW_IMPLICIT);
    }
    public void createView() {

        getActivity().setTitle("");
        setFileAdaptor();
        
        edited=(EditText)container.findViewById(R.id.editnotes);
        // For the still-unnamed "newfolder", the keyboard request is posted to the main thread 200
        // ms later, focusing the editor for the first note.
        if(Global.currentfolder.equals("newfolder")){
        	Handler h=new Handler();
    		h.postDelayed(new Runnable() {
				public void run() {
					showSoftKey();
				}
			}, 200);
        	}
        edited.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The edit buttons are shown only while the editor holds at least one character.
				if(s.length()>0){
					container.findViewById(R.id.notes_ed_btn).setVisibility(View.VISIBLE);
				}else{
					container.findViewById(R.id.notes_ed_btn).setVisibility(View.GONE);
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
        container.findViewById(R.id.cancel_notes).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((EditText)container.findViewById(R.id.editnotes)).setText("");
				savefilepath="";
				container.findViewById(R.id.notes_ed_btn).setVisibility(View.GONE);
			}
		});
        container.findViewById(R.id.save_notes).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				EditText edited=(EditText)container.findViewById(R.id.editnotes);
				String notes=edited.getText().toString().trim();
				// Whitespace-only text is not saved, but the buttons are still hidden below.
				if(!notes.equals("")){
					// The first save in "newfolder" names the folder after the first 18 characters
					// of the trimmed note; e.g. "Shopping list for Saturday" gives "Shopping list
					// for ". The placeholder directory is deleted first, which succeeds only if it
					// is empty. Global.currentfolder then switches to the new name.
					if(Global.currentfolder.equals("newfolder")){
						 folderdirectory=new File(Global.APP_FOLDER,Global.currentfolder);
						 if(folderdirectory.exists()){
							 folderdirectory.delete();
						 }
						 String title;
						 if(notes.length()>18){
							 title=notes.substring(0, 18);
						 }else{
							 title=notes;
						 }
						 folderdirectory=new File(Global.APP_FOLDER,title);
						 Global.currentfolder=title;
			        	 if(!folderdirectory.exists())
			        	 {
			          		folderdirectory.mkdirs();
			        	 }
					}
					// A new note is named from the current time formatted by dfoffile plus ".txt".
					// It is written into folderdirectory, which setFileList last pointed at the
					// current folder unless the branch above replaced it.
					if(savefilepath.equals("")){
				   		Date date=new Date();
						String outPath=Global.globalObj.dfoffile.format(date)+".txt";
						Global.globalObj.writeOnFile(edited.getText().toString(), new File(folderdirectory, outPath));
					}else{
						saveResult(savefilepath);
					}
					// Rebuilds mlist from disk so a new or rewritten note takes its place in
					// modification order, then hands the new list to the adapter.
					setFileList();
					fileadaptor.mFileList=mlist;
					fileadaptor.notifyDataSetChanged();
					edited.setText("");
				}
				container.findViewById(R.id.notes_ed_btn).setVisibility(View.GONE);
			}
		});
    }
   
    public void setFileAdaptor() {
    	setFileList();
        ListView chatviewlist=(ListView)container.findViewById(R.id.file_list);
        fileadaptor=new TextAdaptor(mContext, mlist, null);
        chatviewlist.setAdapter(fileadaptor);
        chatviewlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position,long id) {
					AlertDialog.Builder builder=new AlertDialog.Builder(mContext);
					ArrayList<String> options=new ArrayList<>();
					options.add("Edit");
					options.add("Share");
					options.add("Delete");
					// The file is read once when the item is tapped; every dialog choice below
					// uses this snapshot and the captured position.
					final String notetext=Global.globalObj.readFile(mlist.get(position));
					// A "[X]" prefix marks a struck note, so the fourth option toggles that
					// prefix.
					if(notetext.startsWith("[X]")){
						options.add("Un-Strike");
					}else{
						options.add("Strike");
					}
					FolderAdaptor ha=new FolderAdaptor(mContext, options);
					builder.setAdapter(ha, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// which indexes options: 0 Edit, 1 Share, 2 Delete, 3 Strike or
							// Un-Strike.
							if(which==0){
								// Edit remembers this path so the next Save overwrites the file
								// through saveResult instead of creating another.
								savefilepath=mlist.get(position).getAbsolutePath();
								edited.setText(notetext);
								showSoftKey();
							}
							else if(which==1){
								if(!notetext.equals("")){
								Intent sharingIntent = new Intent(Intent.ACTION_SEND);
								sharingIntent.setType("text/plain");
								sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "SelfChat");
								sharingIntent.putExtra(Intent.EXTRA_TEXT, notetext);
								startActivity(Intent.createChooser(sharingIntent, "Share via"));
								}
							}
							else if(which==2){
								// Removing from mlist in place also removes the item from the
								// adapter's list, since both hold the same reference, so notifying
								// is enough. The file is then deleted on disk and passed to
								// Global.globalObj.deleteFile.
								File mFile=mlist.remove(position);
								if(mFile.exists()){
									mFile.delete();
								}
								Global.globalObj.deleteFile(mFile);
								fileadaptor.notifyDataSetChanged();
							}
							else if(which==3){
								if(notetext.startsWith("[X]")){
									// substring(3) drops exactly the three characters "[X]"; e.g.
									// "[X]milk" is rewritten as "milk".
									Global.globalObj.writeOnFile(notetext.substring(3), mlist.get(position));
								}else{
									Global.globalObj.writeOnFile("[X]"+notetext, mlist.get(position));
								}
								fileadaptor.notifyDataSetChanged();
							}
						}
					});
					AlertDialog adl=builder.create();
					adl.show();
			}
		});
        // A long press starts a multi-select action mode. Its moveto item opens a picker listing
        // each directory under APP_FOLDER plus "New Folder".
        chatviewlist.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        chatviewlist.setMultiChoiceModeListener(new  AbsListView.MultiChoiceModeListener() {
			
			@Override
			public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
				boolean success=false;
		        switch (item.getItemId()) {
		            case R.id.moveto:
						AlertDialog.Builder builder=new AlertDialog.Builder(mContext);
						builder.setTitle("Move to");
						ArrayList<String> foldernames=new ArrayList<>();
						foldernames=addFolderNames(foldernames);
						foldernames.add("New Folder");
						final ArrayList<String> foldernamestemp=foldernames;
						FolderAdaptor ha=new FolderAdaptor(mContext, foldernames);
						builder.setAdapter(ha, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								// Picking "New Folder" asks for a name. Typing the literal "New
								// Folder" is rejected with a toast, and any other trimmed name is
								// used as the target.
								if(foldernamestemp.get(which).equals("New Folder")){
									final EditText input = new EditText(mContext);
									input.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
									new AlertDialog.Builder(mContext)
									    .setTitle("Folder Name")
									    .setView(input)
									    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
									        public void onClick(DialogInterface dialog, int whichButton) {
									        	String value = input.getText().toString().trim();
									        	if(!value.equals("New Folder")){
									        	movetoFolder(value);
												mode.finish();
												fileadaptor.mFileList=mlist;
												fileadaptor.notifyDataSetChanged();
									        	}
									        	else{
													Toast.makeText(mContext, "Invalid folder name",Toast.LENGTH_LONG).show();
												}
									          }
									    }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
									        public void onClick(DialogInterface dialog, int whichButton) {}
									    }).show();
						        }
								else{
									movetoFolder(foldernamestemp.get(which));
									mode.finish();
								}
							}
							
						});
						AlertDialog adl=builder.create();
						adl.show();
		                success = true;
						break;
		           
		            default:
		                break;
		        }
		        return success;
			}
			// Walks the checked positions from the highest index down. Each file that still exists
			// is moved into APP_FOLDER/foldername with renameTo and recorded with
			// Global.globalObj.movetoFolder.
			public void movetoFolder(String foldername){
				int i;
				SparseBooleanArray selected = chatviewlist.getCheckedItemPositions();
			    int len = selected.size();
			    for (i = len - 1; i >= 0; i--) {
			    	if(selected.valueAt(i)){
			    		int pos=selected.keyAt(i);
			    		if(mlist.get(pos).exists()){
			    		File directory=new File(Global.APP_FOLDER,foldername);
			    		if(!directory.exists()){
			    			directory.mkdirs();
			    		}
			    		mlist.get(pos).renameTo(new File(directory, mlist.get(pos).getName()));
			    		Global.globalObj.movetoFolder(mlist.get(pos), foldername);
			    		}
			    	}
			    }
			    // Removes every checked position from mlist, highest first, so earlier removals do
			    // not shift indexes still to come; e.g. for checked 1 and 3, index 3 goes first,
			    // then 1. Files that no longer existed are removed from the list too.
			    for (i = len - 1; i >= 0; i--) {
			    	if(selected.valueAt(i)){
			    		int pos=selected.keyAt(i);
			    		mlist.remove(pos);
			    	}
			    }
			    fileadaptor.mFileList=mlist;
				fileadaptor.notifyDataSetChanged();

			}
			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				MenuInflater inflater = mode.getMenuInflater();
				inflater.inflate(R.menu.action_menu, menu);
				return true;
			}

			@Override
			public void onDestroyActionMode(ActionMode mode) {
				
			}

			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				// Returning false tells the framework the menu needs no update.
				return false;
			}
			@Override
			public void onItemCheckedStateChanged(ActionMode mode, int position,
					long id, boolean checked) {			
				// Passes the checked positions to the adapter through sba and redraws, then titles
				// the action mode with the count, e.g. "3 Selected".
				final int checkedCount = chatviewlist.getCheckedItemCount();
				long[]s=chatviewlist.getCheckedItemIds();
				Log.e("", "getCheckedItemIds:"+s);
				SparseBooleanArray sb=chatviewlist.getCheckedItemPositions();
				fileadaptor.sba=sb;
				fileadaptor.notifyDataSetChanged();
				Log.e("", "getCheckedItemPositions:"+sb);
	            mode.setTitle(checkedCount + " Selected");
			}
		});
    }
    /**
     * Appends the name of every directory directly under APP_FOLDER to folderli and returns that
     * same list. Plain files are skipped, and nothing is added when listFiles returns null.
     */
    ArrayList<String> addFolderNames(ArrayList<String> folderli){
    	File docdir=new File(Global.APP_FOLDER);
		File[] doclistfiles=docdir.listFiles();
		if(doclistfiles!=null){
		for(int i=0;i<(doclistfiles.length);i++) {
			if(doclistfiles[i].isDirectory()){	
				String filename=doclistfiles[i].getName();
			folderli.add(filename);
			}
		}}
		return folderli;
    }
    /**
     * Creates the current folder if it is missing, then replaces mlist with a new list of the
     * folder's entries ordered by lastModified, oldest first. An empty or unreadable folder gives
     * an empty list. Each timestamp is read once into a Pair, so the sort compares fixed values.
     */
    private void setFileList() {
    	 folderdirectory = new File(Global.APP_FOLDER, Global.currentfolder);
    	 if(!folderdirectory.exists()){
    		 folderdirectory.mkdirs();
    	 }
		 File[] chatfiles=folderdirectory.listFiles();
		 mlist = new ArrayList<File>();
		 if(chatfiles!=null && chatfiles.length >0){	
			 Pair[] pairs = new Pair[chatfiles.length];

				// 1 - wrap them in helper class
				for (int i = 0; i < chatfiles.length; i++)
				pairs[i] = new Pair(chatfiles[i]);

				// 2 - sort based on last modified (ascending)
				Arrays.sort(pairs);

				// 3 - copy sorted list back into original array
				for (int i = 0; i < chatfiles.length; i++)
				chatfiles[i] = pairs[i].f;
            mlist = new ArrayList<File>( Arrays.asList(chatfiles) );
		 }
	}
    
    /**
     * Queries the MediaStore DATA column for the URI and returns the path in the first row. It
     * requires a non-null cursor with at least one row.
     */
    public String getRealPathFromURI(Uri contentUri) {
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = mContext.getContentResolver().query(contentUri, proj, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        String path = cursor.getString(column_index);
        cursor.close();
        return path;
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled; a cancelled activity leaves everything unchanged.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case NEW_PICTURE:
                    break;
                case NEW_FILE:
                	Uri content_describer=null;
                	if(data!=null){
                		content_describer = data.getData();
                	}
                	if(content_describer==null){
                		break;
                	}
                	// The URI's path is tried as a file first; the MediaStore lookup is used only
                	// when no file exists there.
                	File file=new File(content_describer.getPath());
                	if(!file.exists()){
                	   file = new File(getRealPathFromURI(content_describer));
                	}
                		try {
							// If the copy fails, a toast is shown, but the listing is still
							// rebuilt below.
							Global.globalObj.copy(file);
						} catch (IOException e) {
							e.printStackTrace();
							Toast.makeText(mContext, "copy failed", Toast.LENGTH_LONG).show();
						}
                        setFileList();
                    	fileadaptor.mFileList=mlist;
                    	fileadaptor.notifyDataSetChanged();
                    
                    break;
                case CAMERA:
                	break;
                case CROPIMG:
                	 // CROPIMG and HANDWRITE only reload the folder listing and refresh the
                	 // adapter.
                	 setFileList();
                     fileadaptor.mFileList=mlist;
                     fileadaptor.notifyDataSetChanged();
                	break;
                case HANDWRITE:
               	 setFileList();
                    fileadaptor.mFileList=mlist;
                    fileadaptor.notifyDataSetChanged();
               	break;
            }
        }
    }
    /**
     * Pairs a file with its lastModified time, read once at construction. compareTo returns -1, 0
     * or 1 by time, ascending. Arrays.sort on objects is stable, so files with equal times keep
     * their listFiles order.
     */
    class Pair implements Comparable<Pair> {
		public long t;
		public File f;

		public Pair(File file) {
		f = file;
		t = file.lastModified();
		}

		@Override
		public int compareTo(Pair o) {
		long u = o.t;
		return t < u ? -1 : t == u ? 0 : 1;
		}
	}
}
