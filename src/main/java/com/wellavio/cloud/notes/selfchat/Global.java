/*
 * Keeps one shared helper that stores notes and images on external storage and mirrors changes to
 * a Dropbox folder. getInstance sets the static context and creates the local app, operations and
 * failed directories. initDropbox must follow, so the session can load a saved token, and
 * whileOnResume finishes a pending login. The write, image, delete, rename and move methods
 * record, when logged in, a small JSON operation file and may start a DropboxOperation task. That
 * task replays the queued files oldest first, parks retryable ones in the failed directory until
 * the run ends, and may then pull remote text notes down. The fileoperationinprogress and dosync
 * flags and currentfolder are shared between the public methods and the task.
 */
package com.wellavio.cloud.notes.selfchat;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.ProgressListener;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxFileSizeException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxParseException;
import com.dropbox.client2.exception.DropboxPartialFileException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class Global {
	
	/**
	 * Paired with APP_SECRET in buildSession to identify the app to Dropbox.
	 */
	private static final String APP_KEY = "YOUR_APP_KEY";
    private static final String APP_SECRET = "YOUR_APP_SECRET";
    public static final boolean USE_OAUTH1 = false;
    
    /**
     * Name of the private preferences file holding the saved token; ACCESS_KEY_NAME holds either
     * the marker "oauth2:" or an OAuth 1 key, and ACCESS_SECRET_NAME holds the matching token or
     * secret.
     */
    private static final String ACCOUNT_PREFS_NAME = "prefs";
    private static final String ACCESS_KEY_NAME = "ACCESS_KEY";
    private static final String ACCESS_SECRET_NAME = "ACCESS_SECRET";
    
	/**
	 * Dropbox client created by initDropbox; the queue task and pullFromDropbox use it, so
	 * initDropbox must run before any operation task starts.
	 */
	DropboxAPI<AndroidAuthSession> mApi;

    /**
     * Mirrors whether the session is linked; while it is false the queue methods record nothing
     * and start no task.
     */
    private boolean mLoggedIn;
    /**
     * Single shared instance, created lazily by getInstance and reused on later calls.
     */
    public static Global globalObj = null;
    static Context mContext = null;
    /**
     * Absolute local root for notes, ending in a slash; set by getInstance and combined with
     * currentfolder to place notes and images.
     */
    static String APP_FOLDER = null;
    /**
     * Folder name used both locally and remotely; getInstance resets it, and the queue task reads
     * it when an operation is replayed, not when it was recorded.
     */
    public static String currentfolder = "RoughNts";
    
    /**
     * Names image files by capture second; kk gives hours from 1 to 24.
     */
    DateFormat dfoffile = new SimpleDateFormat("yyyy-MM-dd-kk-mm-ss");
	/**
	 * Display patterns at three levels of detail: clock time, day and month, and day, month and
	 * year.
	 */
	DateFormat todaydateform = new SimpleDateFormat("hh:mm a");
	DateFormat currentmonthdateformat = new SimpleDateFormat("dd MMM");
	DateFormat otherdateform = new SimpleDateFormat("dd MMM yyyy");
	/**
	 * Holds one bitmap passed between callers through setImageBitmap and getImageBitmap; storing
	 * it here writes nothing to disk.
	 */
	private Bitmap bitmap = null;

	/**
	 * Builds the session from the app keys and any stored token, then records whether it is
	 * already linked. Needs mContext, so getInstance must have run first.
	 */
	public void initDropbox(){
		AndroidAuthSession session = buildSession();
        mApi = new DropboxAPI<AndroidAuthSession>(session);

        // Display the proper UI state if logged in or not
        setLoggedIn(mApi.getSession().isLinked());
	}
	
	public boolean isLoggedIn(){
		return mLoggedIn;
	}
	private void setLoggedIn(boolean b) {
		mLoggedIn = b;
	}

	/**
	 * Call on resume after the Dropbox login flow: if that flow succeeded, this completes it,
	 * stores the token and marks the helper logged in. Without a finished flow,
	 * authenticationSuccessful is false and nothing changes.
	 */
	public void whileOnResume(){
		AndroidAuthSession session = mApi.getSession();
        // Completes the Dropbox authentication started with session.startAuthentication()
        if (session.authenticationSuccessful()) {
            try {
                // Mandatory call to complete the auth
                session.finishAuthentication();
                // Store it locally in our app for later use
                storeAuth(session);
                setLoggedIn(true);
            } catch (IllegalStateException e) {
                // On failure the user sees the message and mLoggedIn keeps its previous value.
                Toast.makeText(mContext, "Couldn't authenticate with Dropbox:" + e.getLocalizedMessage(),
                        Toast.LENGTH_LONG).show();
                Log.e("", "Error authenticating", e);
            }
        }
	}
	/**
	 * OAuth 2 takes precedence: its token goes under the secret name with the key set to the
	 * marker "oauth2:", which loadAuth recognizes later. Only without one is an OAuth 1 key and
	 * secret pair stored; with neither, preferences are left untouched.
	 */
	private void storeAuth(AndroidAuthSession session) {
        // Store the OAuth 2 access token, if there is one.
        String oauth2AccessToken = session.getOAuth2AccessToken();
        if (oauth2AccessToken != null) {
            SharedPreferences prefs = mContext.getSharedPreferences(ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString(ACCESS_KEY_NAME, "oauth2:");
            edit.putString(ACCESS_SECRET_NAME, oauth2AccessToken);
            // commit writes synchronously, so the token is saved before whileOnResume calls
            // setLoggedIn.
            edit.commit();
            return;
        }
        // Store the OAuth 1 access token, if there is one.
        AccessTokenPair oauth1AccessToken = session.getAccessTokenPair();
        if (oauth1AccessToken != null) {
            SharedPreferences prefs = mContext.getSharedPreferences(ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString(ACCESS_KEY_NAME, oauth1AccessToken.key);
            edit.putString(ACCESS_SECRET_NAME, oauth1AccessToken.secret);
            edit.commit();
        }
    }
	/**
	 * A new session starts unlinked; loadAuth attaches a saved token, so a returning user is
	 * linked without logging in again.
	 */
	private AndroidAuthSession buildSession() {
        AppKeyPair appKeyPair = new AppKeyPair(APP_KEY, APP_SECRET);

        AndroidAuthSession session = new AndroidAuthSession(appKeyPair);
        loadAuth(session);
        return session;
    }
	private void loadAuth(AndroidAuthSession session) {
        SharedPreferences prefs = mContext.getSharedPreferences(ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE);
        String key = prefs.getString(ACCESS_KEY_NAME, null);
        String secret = prefs.getString(ACCESS_SECRET_NAME, null);
        // A missing or empty key or secret leaves the session unlinked.
        if (key == null || secret == null || key.length() == 0 || secret.length() == 0) return;

        if (key.equals("oauth2:")) {
            // If the key is set to "oauth2:", then we can assume the token is for OAuth 2.
            session.setOAuth2AccessToken(secret);
        } else {
            // Still support using old OAuth 1 tokens.
            session.setAccessTokenPair(new AccessTokenPair(key, secret));
        }
    }
	/**
	 * Points the shared helper at the given context and makes sure the three local directories
	 * exist before returning it. It also resets currentfolder to "RoughNts" and sets dosync, so
	 * the next queue run pulls from Dropbox. Repeated calls keep the same instance but replace the
	 * static context.
	 */
	public static Global getInstance(Context context){
		mContext = context;
		
		String RootDir = Environment.getExternalStorageDirectory().toString();
		APP_FOLDER = RootDir + "/Android/data/com.wellavio.cloud.notes.selfchat/files/";
		
		File appdir = new File(APP_FOLDER);
		if(!appdir.exists()){
			// mkdirs also creates missing parents; its result is only logged.
			Log.e("", "appdirectorycreated:" + appdir.mkdirs());
		}
		// The operations queue directory; its name is spelled "oprations" wherever this path is
		// built or rewritten, including the renames to and from the failed directory, so any
		// change must match everywhere.
		String storageDirectory = Environment.getExternalStorageDirectory().toString() + "/SelfChat/oprations";
		File selfchatdir = new File(storageDirectory);
		if(!selfchatdir.exists()){
			selfchatdir.mkdirs();
		}
		// Holds retryable operation files while a queue run is in progress.
		String storagefailedDirectory = Environment.getExternalStorageDirectory().toString() + "/SelfChat/failed";
		File faileddir = new File(storagefailedDirectory);
		if(!faileddir.exists()){
			faileddir.mkdirs();
		}
		
		currentfolder = "RoughNts";
		if(globalObj == null)
			globalObj = new Global();
		globalObj.dosync = true;
		return globalObj;
	}
	/**
	 * Compares calendar days in the default time zone by era, year and day of year; a null
	 * argument throws IllegalArgumentException.
	 */
	public boolean isSameDay(Date date1, Date date2) {
	    if (date1 == null || date2 == null) {
	        throw new IllegalArgumentException("The dates must not be null");
	    }
	    Calendar cal1 = Calendar.getInstance();
	    cal1.setTime(date1);
	    Calendar cal2 = Calendar.getInstance();
	    cal2.setTime(date2);
	    return isSameDay(cal1, cal2);
	}
	public boolean isSameDay(Calendar cal1, Calendar cal2) {
	    if (cal1 == null || cal2 == null) {
	        throw new IllegalArgumentException("The dates must not be null");
	    }
	    // Day of year alone would match the same date in different years, so year and era are
	    // checked too.
	    return (cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA) &&
	                      cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
	                      cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR));
	}
	public boolean isToday(Date date){
		return isSameDay(date, Calendar.getInstance().getTime());
	}
	public boolean isCurrentMonth(Date date){
		return isSameMonth(date, Calendar.getInstance().getTime());
	}
	/**
	 * Formats both dates as month name and year and compares the text, so a match means the same
	 * month of the same year in the default locale and time zone; two dates in the same month ten
	 * years apart differ in year and give false.
	 */
	public boolean isSameMonth(Date date1, Date date2) {
		DateFormat monthdateform = new SimpleDateFormat("MMM yyyy");
		String date1s = monthdateform.format(date1);
		String date2s = monthdateform.format(date2);
		return date1s.equals(date2s);
	}
	
	/**
	 * Reads a text file line by line, joins the lines with newlines and drops the one newline
	 * added after the last line; for example, lines "a" and "b" build "a\nb\n", trimmed to "a\nb".
	 * A missing file gives an empty string, and a read error gives whatever was read before it.
	 */
	public String readFile(File mfile){
		StringBuilder sb = new StringBuilder();
		if(mfile.exists()){
			try{
				FileInputStream fIn = new FileInputStream(mfile);
				BufferedReader myReader = new BufferedReader(new InputStreamReader(fIn));
				String aDataRow = "";
				while ((aDataRow = myReader.readLine()) != null) {
					sb.append(aDataRow + "\n");
				}
				myReader.close();
				// The length check keeps a lone "\n", as from a file holding one empty line,
				// instead of trimming it to nothing.
				if(sb.length() > 1){
					sb.setLength(sb.length() - 1);
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}
	/**
	 * Saves locally first, then queues an upload when logged in; returns the absolute path, or an
	 * empty string if the write failed, and the upload is queued in both cases.
	 */
	public String writeOnFile(String result, File myFile){
		String filepath = writeFileOnly(result, myFile);
		uploadFile(myFile);
		return filepath;
	}
	/**
	 * Replaces the whole file content with the text in the platform default charset; returns the
	 * absolute path, or "" if any step throws.
	 */
	public String writeFileOnly(String result, File myFile){
		String filepath = "";
		try {
	        if (!myFile.exists()) {
	            myFile.createNewFile();
	        }
	        FileOutputStream fOut = new FileOutputStream(myFile);
	        OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
	        myOutWriter.append(result);
	        myOutWriter.close();
	        fOut.close();
	        filepath = myFile.getAbsolutePath();
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
		return filepath;
	}
	/**
	 * Copies src 1 KB at a time into the current folder under APP_FOLDER with the same name,
	 * overwriting any file there. The folder must already exist, or FileNotFoundException is
	 * thrown. File collapses the doubled slash left by APP_FOLDER's trailing one, and nothing is
	 * queued for Dropbox.
	 */
	public void copy(File src) throws IOException {
		File dst = new File(APP_FOLDER + "/" + currentfolder + "/", src.getName());
	    InputStream in = new FileInputStream(src);
	    OutputStream out = new FileOutputStream(dst);

	    // Transfer bytes from in to out
	    byte[] buf = new byte[1024];
	    int len;
	    // read returns -1 at end of stream, which ends the loop.
	    while ((len = in.read(buf)) > 0) {
	        out.write(buf, 0, len);
	    }
	    in.close();
	    out.close();
	}
	public void setImageBitmap(Bitmap bitmap){
		this.bitmap = bitmap;
	}
	public Bitmap getImageBitmap(){
		return this.bitmap;
	}
	/**
	 * Writes the bitmap as a full-quality JPEG named by the current second into the current
	 * folder, creating the folder if needed. It then queues the upload and returns the path; a
	 * second save within the same second replaces the first file.
	 */
	public String saveImageBitmap(Bitmap bitmap){
		File appDirectory = new File( APP_FOLDER + "/"+ currentfolder +"/");
		appDirectory.mkdirs();
		String pagename = dfoffile.format(new Date()) + ".jpg";
		File file = new File(appDirectory, pagename);
		if (file.exists ()) file.delete ();
	    try {
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);

            out.flush();
            out.close();

	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
	    uploadFile(file);
		return file.getAbsolutePath();
	}
	/**
	 * Overwrites the JPEG at an existing path instead of naming a new one, then queues its upload,
	 * which lands in the remote currentfolder under the same file name.
	 */
	public String updateImageBitmap(Bitmap bitmap, String filepath){
		File file = new File(filepath);
		if (file.exists ()) file.delete ();
	    try {
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);

            out.flush();
            out.close();

	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
	    uploadFile(file);
		return file.getAbsolutePath();
	}
	/**
	 * Builds a small preview in two decodes: the first reads only the dimensions, the second
	 * decodes with the sample size they give. Returns null if the file cannot be read or decoded.
	 */
	public Bitmap getThumbImg(File file){
		Bitmap thumb = null;
		try {
			BitmapFactory.Options bmOptions = new BitmapFactory.Options();

		    // Decode just the boundaries
		    bmOptions.inJustDecodeBounds = true;
		    FileInputStream boundsin = new FileInputStream(file);
		    BitmapFactory.decodeStream(boundsin, null, bmOptions);
		    boundsin.close();

		    // Determine how much to scale down the image
		    int targetW = 140;
		    int targetH = 180;
		    // The target box is 140 by 180 pixels, and calculateInSampleSize compares the longer
		    // image side with the 180.
		    int scaleFactor = calculateInSampleSize(bmOptions, targetW, targetH);

		    // Decode the image file into a Bitmap sized to fill the view
		    BitmapFactory.Options bmOptions2 = new BitmapFactory.Options();
		    if(scaleFactor > 1){
		    	bmOptions2.inSampleSize = scaleFactor;
		    }
		    bmOptions2.inPurgeable = true;
		    // RGB_565 uses two bytes per pixel instead of four, halving thumbnail memory.
		    bmOptions2.inPreferredConfig = Bitmap.Config.RGB_565;
		    thumb = BitmapFactory.decodeFile(file.getPath(), bmOptions2);

		} catch (Exception e) {
			e.printStackTrace();
		}
	    return thumb;
	}
	/**
	 * Works the same for either orientation: the longer side is matched against reqHeight and the
	 * shorter against reqWidth. If either exceeds its target, the sample size is the rounded ratio
	 * of the side whose integer ratio is larger. Example: a 3000 by 4000 image with 140 by 180
	 * gives integer ratios 22 and 21, so the result is round(4000/180) = 22; a 100 by 120 image
	 * stays at 1.
	 */
	public int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
    // Raw height and width of image, longer side taken as height
    int height = options.outHeight;
    int width = options.outWidth;
    if(options.outHeight < options.outWidth){
    	height = options.outWidth;
    	width = options.outHeight;
    }
    int inSampleSize = 1;

    if (height > reqHeight || width > reqWidth) {

        // Scale by the side whose whole-number ratio to its target is larger
        if (height / reqHeight > width / reqWidth) {
            inSampleSize = Math.round((float) height / (float) reqHeight);
        } else {
            inSampleSize = Math.round((float) width / (float) reqWidth);
        }
    }

    return inSampleSize;
}
	/**
	 * fileoperationinprogress is true from a task's onPreExecute to its onPostExecute; dosync asks
	 * the next task to pull from Dropbox after replaying the queue.
	 */
	boolean fileoperationinprogress = false, dosync = false;
	/**
	 * Codes written into each operation file's "operationtype" field and matched by the queue
	 * task; changing a value would misread files already queued.
	 */
	final int ADD = 0, DELETE = 1, RENAME = 2, MOVE = 3, FOLDERRENAME = 4, FOLDERDELETE = 5, SYNC = 6;
	/**
	 * Records an ADD for the file and starts a task at once, whether or not one is running; when
	 * logged out nothing is recorded.
	 */
	private void uploadFile(File mFile){
		if(mLoggedIn){
			try {
				JSONObject js = new JSONObject();
				js.put("operationtype", ADD);
				js.put("filepath", mFile.getAbsolutePath());
				
				String storageDirectory = Environment.getExternalStorageDirectory().toString() + "/SelfChat/oprations";
				File selfchatdir = new File(storageDirectory);
				// Named by the current millisecond; the task replays queue files in
				// modification-time order.
				File opsfile = new File(selfchatdir, System.currentTimeMillis() + ".txt");
				writeFileOnly(js.toString(), opsfile);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			DropboxOperation dbo =  new DropboxOperation();
			dbo.execute();
		}
	}
	/**
	 * Starts a task that replays any queued operations and then pulls from Dropbox; does nothing
	 * when logged out or while a task is running.
	 */
	public void startSync(){
		if(mLoggedIn && !fileoperationinprogress ){
			DropboxOperation dbo =  new DropboxOperation();
			dosync = true;
			dbo.execute();
		}
	}
	/**
	 * Deletes a directory tree depth first and returns whether the top directory itself was
	 * removed. If listFiles gives null, as for a plain file, it returns true without deleting
	 * anything; for a missing path it returns false.
	 */
	public boolean deleteDirectory(File path){
		  if(path.exists()) {
		    File[] files = path.listFiles();
		    if (files == null) {
		        return true;
		    }
		    for(int i=0; i<files.length; i++) {
		       if(files[i].isDirectory()) {
		         deleteDirectory(files[i]);
		       }
		       else {
		         files[i].delete();
		       }
		    }
		  }
		  return( path.delete() );  
		}  
	/**
	 * Queues removal of the remote copy and does not touch the local file. A task is started only
	 * if none is running, because a running task relists the queue directory after each operation
	 * and can pick this one up.
	 */
	public void deleteFile(File mFile){
		if(mLoggedIn){
			try {
				JSONObject js = new JSONObject();
				js.put("operationtype", DELETE);
				js.put("filepath", mFile.getAbsolutePath());
				
				String storageDirectory = Environment.getExternalStorageDirectory().toString() + "/SelfChat/oprations";
				File selfchatdir = new File(storageDirectory);
				File opsfile = new File(selfchatdir, System.currentTimeMillis() + ".txt");
				writeFileOnly(js.toString(), opsfile);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if(!fileoperationinprogress ){
				DropboxOperation dbo =  new DropboxOperation();
				dbo.execute();
			}
		}
	}
	/**
	 * Queues a rename inside the current remote folder; the remote source comes from the file's
	 * name, not its full path.
	 */
	public void renameFile(File mFile, String newname){
		if(mLoggedIn){
			try {
				JSONObject js = new JSONObject();
				js.put("operationtype", RENAME);
				js.put("renameto", newname);
				js.put("filepath", mFile.getAbsolutePath());
				
				String storageDirectory = Environment.getExternalStorageDirectory().toString() + "/SelfChat/oprations";
				File selfchatdir = new File(storageDirectory);
				File opsfile = new File(selfchatdir, System.currentTimeMillis() + ".txt");
				writeFileOnly(js.toString(), opsfile);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if(!fileoperationinprogress ){
				DropboxOperation dbo =  new DropboxOperation();
				dbo.execute();
			}
		}
	}
	/**
	 * Queues deletion of a remote folder; foldername is passed to Dropbox as given, so it must
	 * already be a Dropbox path.
	 */
	public void deleteFolder(String foldername){
		if(mLoggedIn){
			try {
				JSONObject js = new JSONObject();
				js.put("operationtype", FOLDERDELETE);
				js.put("deletefoldername", foldername);
				
				String storageDirectory = Environment.getExternalStorageDirectory().toString() + "/SelfChat/oprations";
				File selfchatdir = new File(storageDirectory);
				File opsfile = new File(selfchatdir, System.currentTimeMillis() + ".txt");
				writeFileOnly(js.toString(), opsfile);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if(!fileoperationinprogress ){
				DropboxOperation dbo =  new DropboxOperation();
				dbo.execute();
			}
		}
	}
	/**
	 * Queues a rename of the current remote folder, or the creation of a new folder when the
	 * current folder is "newfolder" at replay time.
	 */
	public void renameFolder(String newname){
		if(mLoggedIn){
			try {
				JSONObject js = new JSONObject();
				js.put("operationtype", FOLDERRENAME);
				js.put("renameto", newname);
				
				String storageDirectory = Environment.getExternalStorageDirectory().toString() + "/SelfChat/oprations";
				File selfchatdir = new File(storageDirectory);
				File opsfile = new File(selfchatdir, System.currentTimeMillis() + ".txt");
				writeFileOnly(js.toString(), opsfile);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if(!fileoperationinprogress ){
				DropboxOperation dbo =  new DropboxOperation();
				dbo.execute();
			}
		}
	}
	/**
	 * Queues a move of the file from the current remote folder to tofolder, keeping its name.
	 */
	public void movetoFolder(File mFile, String tofolder){
		if(mLoggedIn){
			try {
				JSONObject js = new JSONObject();
				js.put("operationtype", MOVE);
				js.put("filepath", mFile.getAbsolutePath());
				js.put("tofolder", tofolder);
				
				String storageDirectory = Environment.getExternalStorageDirectory().toString() + "/SelfChat/oprations";
				File selfchatdir = new File(storageDirectory);
				File opsfile = new File(selfchatdir, System.currentTimeMillis() + ".txt");
				writeFileOnly(js.toString(), opsfile);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if(!fileoperationinprogress ){
				DropboxOperation dbo =  new DropboxOperation();
				dbo.execute();
			}
		}
	}
	
    /**
     * Background task that drains the operations queue against Dropbox, oldest file first, then
     * optionally pulls remote notes. As an inner class it uses the outer helper's client, folder
     * and flags. Its result is true when no error message was recorded.
     */
    class DropboxOperation extends AsyncTask<Void, Long, Boolean>{
    	private ProgressDialog mDialog;
    	public File mFile;
    	/**
    	 * Size of the file being uploaded, used as the denominator for progress percentages.
    	 */
    	private long mFileLen;
    	/**
    	 * Empty means no failure; messages ending in "error.  Try again." mark the operation as
    	 * retryable.
    	 */
    	String mErrorMsg = "";
    	
    	/**
    	 * Filled from each operation file; a key absent from the file leaves the previous value in
    	 * place.
    	 */
    	String deletefoldername = "";
    	int operationtype = ADD;
    	String renameto = "";
    	String tofolder = "";
    	
		/**
		 * Runs on the UI thread before doInBackground, so the in-progress flag is set before any
		 * background work.
		 */
		@Override
		protected void onPreExecute() {
			fileoperationinprogress = true;
			MainActivity.refreshui.startRefresh();
			super.onPreExecute();
		}
		@Override
		protected void onPostExecute(Boolean result) {
			
			MainActivity.refreshui.stopRefresh();
			if(result){
				
			}
			// Cleared only after the background run, so queue methods called in the meantime leave
			// their operation for the running task or a later one.
			fileoperationinprogress = false;
			super.onPostExecute(result);
		}
		@Override
		protected void onProgressUpdate(Long... progress) {
			// Adding 0.5 before truncation rounds to the nearest percent: 337 of 1000 bytes gives
			// 33.7 + 0.5, so 34.
			int percent = (int)(100.0*progress[0]/mFileLen + 0.5);
	        if (mDialog != null) {
	            mDialog.setProgress(percent);
	        }
		}
		/**
		 * Each pass reads the oldest queued file, performs its operation, removes the file on
		 * success or on a non-retryable error, and relists the directory. The loop ends once the
		 * processed files have been deleted or moved to failed.
		 */
		@Override
		protected Boolean doInBackground(Void... arg0) {
			String storageDirectory = Environment.getExternalStorageDirectory().toString() + "/SelfChat/oprations";
			File selfchatdir = new File(storageDirectory);
			File[] operationfilejson = selfchatdir.listFiles();
			// Process queued operations in order of their file modification time
			if(operationfilejson != null && operationfilejson.length > 0){
				Pair[] pairs = new Pair[operationfilejson.length];

			    for (int i = 0; i < operationfilejson.length; i++) {
			        pairs[i] = new Pair(operationfilejson[i]);
			    }
			    // Sorting by lastModified puts the oldest operation first, so operations replay in
			    // recorded order, such as a rename after its upload.
			    Arrays.sort(pairs);
			    for (int i = 0; i < operationfilejson.length; i++) {
				    operationfilejson[i] = pairs[i].file;
				}
			}
			
			while(operationfilejson.length > 0){
				try {
					
					// The text comes from readFile, which gives an empty string for a missing
					// file; that fails to parse, and the JSONException handler drops the file.
					JSONObject singleoperjson = new JSONObject(readFile(operationfilejson[0]));
					operationtype = singleoperjson.getInt("operationtype");
					if(singleoperjson.has("filepath"))
						mFile = new File(singleoperjson.getString("filepath"));
					if(singleoperjson.has("renameto"))
						renameto = singleoperjson.getString("renameto");
					if(singleoperjson.has("deletefoldername"))
						deletefoldername = singleoperjson.getString("deletefoldername");
					if(singleoperjson.has("tofolder"))
						tofolder = singleoperjson.getString("tofolder");
					
					if(operationtype == ADD){
						//Uploading
						FileInputStream fis = new FileInputStream(mFile);
						mFileLen = mFile.length();
						
						// The remote path uses currentfolder and only the local file's name, and
						// the request overwrites any existing remote file.
						DropboxAPI.UploadRequest mRequest = mApi.putFileOverwriteRequest("/" + currentfolder + "/"
				        		+ mFile.getName(), fis, mFile.length(), new ProgressListener() {
									// Asks for progress callbacks at a 500 ms interval; each
									// forwards the bytes sent to onProgressUpdate.
									@Override
									public long progressInterval() {
										return 500;
									}
									
									@Override
									public void onProgress(long bytes, long total) {
										publishProgress(bytes);
									}
								});

						if (mRequest != null) {
							mRequest.upload();
						}
						try {
							fis.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}else if(operationtype == DELETE){
						mApi.delete("/" + currentfolder + "/" + mFile.getName());
					}else if(operationtype == RENAME){
						mApi.move("/" + currentfolder + "/" + mFile.getName(), 
								"/" + currentfolder + "/" + renameto );
					}else if(operationtype == FOLDERRENAME){
						// For the folder "newfolder", a rename creates the target folder instead
						// of moving anything.
						if(currentfolder.equals("newfolder"))
							mApi.createFolder(renameto);
						else 
							mApi.move("/" + currentfolder, 
								"/" + renameto + "/" );
					}else if(operationtype == FOLDERDELETE){
						mApi.delete(deletefoldername);
					}else if(operationtype == MOVE){
						mApi.move("/" + currentfolder + "/" + mFile.getName(), 
								"/" + tofolder + "/" + mFile.getName());
					}
					
					// Reached only when the operation succeeded, so its queue file is removed.
					operationfilejson[0].delete();
				} catch (DropboxUnlinkedException e) {
		            // This session wasn't authenticated properly or user unlinked
		            mErrorMsg = "This app wasn't authenticated properly.";
		        } catch (DropboxFileSizeException e) {
		            // File size too big to upload via the API
		            mErrorMsg = "This file is too big to upload";
		        } catch (DropboxPartialFileException e) {
		            // The operation was canceled
		            mErrorMsg = "Upload canceled";
		        } catch (DropboxServerException e) {
		            // Server-side exception; no status code is handled specially
		            if (e.error == DropboxServerException._401_UNAUTHORIZED) {
		                // Unauthorized
		            } else if (e.error == DropboxServerException._403_FORBIDDEN) {
		                // Not allowed to access this
		            } else if (e.error == DropboxServerException._404_NOT_FOUND) {
		                // path not found
		            } else if (e.error == DropboxServerException._507_INSUFFICIENT_STORAGE) {
		                // user is over quota
		            } else {
		                // Something else
		            }
		            // This gets the Dropbox error message for the user
		            mErrorMsg = e.body.userError;
		            if (mErrorMsg == null) {
		                mErrorMsg = e.body.error;
		            }
		        } catch (DropboxIOException e) {
		            mErrorMsg = "Network error.  Try again.";
		        } catch (DropboxParseException e) {
		            mErrorMsg = "Dropbox error.  Try again.";
		        } catch (DropboxException e) {
		            // Unknown error
		            mErrorMsg = "Unknown error.  Try again.";
		        } catch (FileNotFoundException e) {
		        	// A local file that no longer exists cannot be uploaded, so its operation is
		        	// dropped rather than retried.
		        	operationfilejson[0].delete();
		        } catch (JSONException e) {
		        	operationfilejson[0].delete();
					e.printStackTrace();
				}
				
				// Only retryable errors keep the operation; it is parked in "failed" until this run ends
				if(!mErrorMsg.contains("error.  Try again.")){
					operationfilejson[0].delete();
				}
				// Moving the kept file to failed takes it out of the listing below, so the loop
				// moves on instead of retrying it at once.
				if(operationfilejson[0].exists()){
					operationfilejson[0].renameTo(new File(operationfilejson[0].getAbsolutePath().replace("oprations", "failed")));
				}
				
				// Relisting picks up operations queued by other calls while this task was working.
				operationfilejson = selfchatdir.listFiles();
				
				if(operationfilejson != null && operationfilejson.length > 0){
					Pair[] pairs = new Pair[operationfilejson.length];

				    for (int i = 0; i < operationfilejson.length; i++) {
				        pairs[i] = new Pair(operationfilejson[i]);
				    }
				    Arrays.sort(pairs);
				    for (int i = 0; i < operationfilejson.length; i++) {
					    operationfilejson[i] = pairs[i].file;
					}
				}
			}
			// Returns parked operations to the queue so the next task retries them.
			storageDirectory = Environment.getExternalStorageDirectory().toString() + "/SelfChat/failed";
			File faileddir = new File(storageDirectory);
			File[] failedf = faileddir.listFiles();
			
			for(File f: failedf)
			{
			    f.renameTo(new File(f.getAbsolutePath().replace("failed", "oprations")));
			}
			
			// Pulls only when getInstance or startSync asked for it; pullFromDropbox clears the
			// flag.
			if(dosync)
				pullFromDropbox();
			
			return mErrorMsg.equals("");
		}
		/**
		 * Mirrors one level of remote folders and their .txt notes into the local app directory.
		 * Missing folders are created with the remote modified time, and only notes not yet
		 * present locally are downloaded. Errors are printed and end the pull.
		 */
		public void pullFromDropbox(){
			try{
				dosync = false;
				DropboxAPI.Entry parententry = mApi.metadata("/", 0, null, true, null);
				// No trailing slash here, because Dropbox entry paths begin with one.
				String storageDirectory = Environment.getExternalStorageDirectory().toString() + "/Android/data/com.wellavio.cloud.notes.selfchat/files";
				// English day and month names, whatever the device's language.
				SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy kk:mm:ss Z", Locale.US);
				// The Z pattern reads the offset inside each timestamp, so parsed times are
				// absolute instants whatever this zone setting is.
				sdf.setTimeZone(TimeZone.getTimeZone("+0000"));
				for(DropboxAPI.Entry singledir: parententry.contents){
					if(singledir.isDir){
						File dir = new File(storageDirectory + singledir.path);
						if(!dir.exists()){
							dir.mkdir();
							Date lstmod = sdf.parse(singledir.modified);
							Log.e("", "LastModi time:" + lstmod.getTime());
							Log.e("", "LastModi Result:" + dir.setLastModified(lstmod.getTime()));
							MainActivity.refreshui.onDownloadFoldr();
						}
						
						Log.e("", "PATH:" + singledir.path);
						DropboxAPI.Entry singledircontent = mApi.metadata(singledir.path, 0, null, true, null);
						for(DropboxAPI.Entry singlefile: singledircontent.contents){
							Log.e("", "PATH1:" + singlefile.path);
							if(singlefile.path.endsWith(".txt")){
								File cachefile = new File(storageDirectory + singlefile.path);
								// Only absent notes are fetched; an existing local copy is kept as
								// it is.
								if(!cachefile.exists()){
									FileOutputStream mFos = new FileOutputStream(cachefile);
									try{
										// Downloads the exact revision listed, then stamps the
										// local file with the remote modified time.
										mApi.getFile(singlefile.path, singlefile.rev, mFos, null);
										Date lstmod = sdf.parse(singlefile.modified);
										Log.e("", "LastModi time:" + lstmod.getTime());
										cachefile.setLastModified(lstmod.getTime());
										Log.e("", "LastModi Result:" + dir.setLastModified(lstmod.getTime()));
									}catch(Exception ex){
										ex.printStackTrace();
										// A failed download leaves no partial file, so the next
										// sync fetches it again.
										cachefile.delete();
									}finally{
										// Closed in finally so the stream is released whether the
										// download succeeded or not.
										mFos.close();
									}
								}
							}
						}
					}
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		/**
		 * Walks remote metadata from path and logs each entry as a file or directory, recursing
		 * into each subfolder through "/" plus its name plus "/". Any error is printed and ends
		 * the walk at that level.
		 */
		public void syncFile(String path){
			try{
				
				DropboxAPI.Entry singleentry = mApi.metadata(path, 0, null, true, null);
				if(singleentry.isDir){
					Log.e("", "PATH:" + path + "dirname " + singleentry.fileName() + " is directory");
					for(DropboxAPI.Entry singlefile: singleentry.contents){
						if(singlefile.isDir){
							syncFile("/" + singlefile.fileName() + "/");
						}else{
							Log.e("", "PATH1:" + path + "name " + singlefile.fileName() + " is file");
						}
					}
				}else{
					Log.e("", "PATH:" + path + "name " + singleentry.fileName() + " is file");
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Captures a queue file with its modification time once, so sorting compares fixed values
		 * instead of calling lastModified repeatedly.
		 */
		class Pair implements Comparable<Pair> 
		{
		    public File file;
		    public long time;

		    public Pair(File file) 
		    {
		        this.file = file;
		        time = file.lastModified();
		    }
		    @Override
		    public int compareTo(Pair o) 
		    {
		        long u = o.time;
		        // Ascending by time; comparing instead of subtracting avoids overflow when a long
		        // difference is cast to int.
		        return time < u ? -1 : time == u ? 0 : 1;
		    } 
		};
    }
}
