/*
 * A LinearLayout that, once constructed, schedules an AsyncTask whose background step does nothing
 * and whose onPostExecute, on the UI thread, builds an AdMob banner. It sizes the banner from the
 * screen, requests an ad and adds the banner as a hidden child. An AdListener makes the banner
 * visible only after an ad loads, so the container stays empty when loading fails. GET and
 * convertInputStreamToString form a separate blocking HTTP helper that reads a URL's body into one
 * string; the constructor path never calls them.
 */
package com.wellavio.cloud.notes.selfchat;

import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

 public class AdContainer extends LinearLayout {

    /**
     * Created in onPostExecute, so it stays null until the posted task has run on the main thread
     * after the constructor returns.
     */
    AdView adView=null;
    Context mContext=null;
    public AdContainer(final Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext=context;
        // onPostExecute runs on the UI thread, so the banner is created and added after
        // construction finishes rather than during layout inflation.
        new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... params) {
            	
                	return null;
            }
            @Override
            protected void onPostExecute(String s) {
                
            	if("admob".equals("admob")) {
            		adView = new AdView(context);
                    adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

                    // SMART_BANNER is kept only in landscape; in portrait the diagonal computed
                    // below replaces it.
                    AdSize adsize = AdSize.SMART_BANNER;
                    DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

                    // Diagonal screen size in inches, used to pick the banner size in portrait.
                    double pixelsPerInch    = displayMetrics.density * DisplayMetrics.DENSITY_DEFAULT;
                    // The squared width in inches. E.g. 1080×1920 px at
                    // density 3.0 gives 480 px per inch, so 2.25 and 4.0 in, and a diagonal of
                    // √(5.06+16) ≈ 4.6 in, which selects BANNER.
                    double widthInchesSquared   = Math.pow( displayMetrics.widthPixels/pixelsPerInch, 2 );
                    double heightInchesSquared  = Math.pow( displayMetrics.heightPixels/pixelsPerInch, 2 );
                    double screenInches = Math.sqrt( widthInchesSquared + heightInchesSquared);

                    // A diagonal above 8 in gives LEADERBOARD, above 6 up to 8 gives FULL_BANNER,
                    // and anything else gives BANNER; e.g. a 7 in tablet held upright gets
                    // FULL_BANNER.
                    if(getResources().getConfiguration().orientation ==  Configuration.ORIENTATION_PORTRAIT) {
                        if(screenInches > 8) {
                            adsize = AdSize.LEADERBOARD;
                        } else if(screenInches > 6) {
                            adsize = AdSize.FULL_BANNER;
                        } else {
                            adsize = AdSize.BANNER;
                        }
                    }

                    adView.setAdSize(adsize);

                    AdRequest adRequest = new AdRequest.Builder()
                            .build();

                    adView.loadAd(adRequest);

                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    adView.setLayoutParams(params);


                    // The banner is added but set to GONE so it takes no space; only onAdLoaded
                    // makes it VISIBLE, and if no ad arrives it stays hidden.
                    addView(adView);
                    adView.setVisibility(GONE);
                    AdListener adl = new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            adView.setVisibility(VISIBLE);
                            super.onAdLoaded();
                        }
                    };
                    adView.setAdListener(adl);
            	}
                 super.onPostExecute(s);
            }
        }.execute();

    }

    /**
     * Blocks on the network, so it must not run on the main thread. Returns the response body with
     * its line breaks dropped, or "Did not work!" when the entity gives no stream. When any
     * exception is thrown it is only logged, and the empty string is returned.
     */
    public String GET(String url){
        InputStream inputStream = null;
        String result = "";
        try {
            Log.e("", "ADTYPE:get adtype calledvvv");

            // create HttpClient
            HttpClient httpclient = new DefaultHttpClient();

            // make GET request to the given URL
            HttpResponse httpResponse = httpclient.execute(new HttpGet(url));

            // receive response as inputStream
            inputStream = httpResponse.getEntity().getContent();

            // convert inputstream to string
            if(inputStream != null)
                result = convertInputStreamToString(inputStream);
            else
                result = "Did not work!";

        } catch (Exception e) {
            Log.d("InputStream", "" + e.getLocalizedMessage());
        }

        return result;
    }
    public void animateAdver() {
    }

    /**
     * Appends each readLine result with no separator, so "a\nb" becomes "ab". The stream is closed
     * in finally even when reading throws, and the IOException still reaches the caller.
     */
    private  String convertInputStreamToString(InputStream inputStream) throws IOException {
        BufferedReader bufferedReader = new BufferedReader( new InputStreamReader(inputStream));
        String line = "";
        String result = "";
        try {
            while((line = bufferedReader.readLine()) != null)
                result += line;
        } finally {
            inputStream.close();
        }
        return result;

    }
}
