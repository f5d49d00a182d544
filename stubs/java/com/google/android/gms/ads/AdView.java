// Stand-in for Google Mobile Ads' AdView (not served by Maven Central): a placeholder banner whose load always succeeds.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
	private String adUnitId;
	private AdListener listener;

	public AdView(Context context) {
		super(context);
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.rgb(200, 60, 40));
		setTextColor(Color.WHITE);
		setText("AdMob");
	}

	public void setAdSize(AdSize size) {
		setHeight((int) (size.heightDp * getResources().getDisplayMetrics().density));
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener == null)
					return;
				// A missing ad unit id reports error 0 here, where Google's AdView throws instead.
				if (adUnitId == null)
					listener.onAdFailedToLoad(0);
				else
					listener.onAdLoaded();
			}
		});
	}

	// Nothing runs in the background here, so there is nothing to pause or resume.
	public void pause() {
	}

	public void resume() {
	}
}
