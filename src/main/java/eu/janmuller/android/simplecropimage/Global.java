/*
 * Holds one process-wide Global and the last Context passed to getInstance, and keeps an ad-free
 * flag in the private "Settings" preferences. getInstance must run first, because both flag
 * methods read that static context.
 */
package eu.janmuller.android.simplecropimage;

import android.content.Context;
import android.content.SharedPreferences;

public class Global {

	
	public static Global globalObj =null;
	static Context mContext =null;
	
	public void setAdFreeAsTrue()
	{
		Context mycontx = Global.mContext;
		Context context = Global.mContext;
		SharedPreferences settings = mycontx.getSharedPreferences("Settings", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("isadfree", true);
		// commit writes synchronously, so the flag is saved before this method returns.
		editor.commit();
	}
    public boolean getIsAdFree()
	{
    	 Context mycontx = Global.mContext;
    	 Context context = Global.mContext;
		 SharedPreferences settings = mycontx.getSharedPreferences("Settings", Context.MODE_PRIVATE);
		 // Reads false until setAdFreeAsTrue has run.
		 return settings.getBoolean("isadfree", false);
	}

	public static Global getInstance(Context mContext)
	{
		Global.mContext = mContext;
		// Later calls keep the first instance but replace the stored context.
		globalObj = globalObj==null?new Global():globalObj;
		return globalObj;
	}
	
	
}
