// Stand-in for the Chartboost SDK's Chartboost (not served by Maven Central): caches and shows interstitials locally, no network.
package com.chartboost.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.chartboost.sdk.Model.CBError;

public class Chartboost {
	private static final String TAG = "Chartboost";
	private static final Handler handler = new Handler(Looper.getMainLooper());
	private static ChartboostDelegate delegate = null;
	private static String appId = null;
	// The location of the interstitial shown last, for the host to read (the stand-in shows it by a log line only)
	public static String shown = null;

	public static void startWithAppId(Activity activity, String id, String signature) {
		appId = id;
		Log.d(TAG, "started " + id);
	}

	public static void setDelegate(ChartboostDelegate d) {
		delegate = d;
	}

	// Lifecycle calls: the stand-in has no session to keep.
	public static void onCreate(Activity activity) { }
	public static void onStart(Activity activity) { }
	public static void onStop(Activity activity) { }
	public static void onDestroy(Activity activity) { }

	public static void cacheInterstitial(final String location) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (delegate == null || !delegate.shouldRequestInterstitial(location)) return;
				// Caches whenever started; the SDK fetches over the network and can fail for other
				// reasons.
				if (appId == null)
					delegate.didFailToLoadInterstitial(location, CBError.CBImpressionError.SESSION_NOT_STARTED);
				else
					delegate.didCacheInterstitial(location);
			}
		});
	}

	// Displays the interstitial and dismisses it straight after (there is no one to look at it).
	public static void showInterstitial(final String location) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (delegate == null || !delegate.shouldDisplayInterstitial(location)) return;
				Log.d(TAG, "interstitial shown: " + location);
				shown = location;
				delegate.didDisplayInterstitial(location);
				delegate.didDismissInterstitial(location);
			}
		});
	}
}
