// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt here): no network. loadAd
// shows a plain placeholder banner of the set size and then, on the main thread, tells the
// listener that the ad has loaded.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
	private AdSize adSize = AdSize.BANNER;
	private AdListener adListener;

	public AdView(Context context) {
		super(context);
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdSize(AdSize adSize) {
		this.adSize = adSize;
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public void loadAd(AdRequest request) {
		setText("Ad");
		setGravity(Gravity.CENTER);
		setTextColor(Color.WHITE);
		setBackgroundColor(Color.rgb(21, 101, 192));
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (adListener != null) {
					adListener.onAdLoaded();
				}
			}
		});
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		int width = adSize.width == AdSize.FULL_WIDTH ? MeasureSpec.getSize(widthMeasureSpec)
				: Math.round(adSize.width * density);
		int screenHeightDp = getResources().getConfiguration().screenHeightDp;
		int autoHeight = screenHeightDp <= 400 ? 32 : screenHeightDp <= 720 ? 50 : 90;
		int height = Math.round((adSize.height == AdSize.AUTO_HEIGHT ? autoHeight : adSize.height) * density);
		setMeasuredDimension(width, height);
	}
}
