// Stand-in for the Tapjoy SDK's TapjoyConnect (not served by Maven Central): a local points balance, ads and offer wall, no network.
package com.tapjoy;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class TapjoyConnect {
	private static final String TAG = "TapjoyConnect";
	private static final String CURRENCY = "points";
	// View types passed to the view notifier.
	private static final int VIEW_OFFERS = 0;
	private static final int VIEW_FULLSCREEN_AD = 1;

	private static final Handler handler = new Handler(Looper.getMainLooper());
	private static TapjoyConnect instance = null;
	private static int balance = 0;
	// The view type shown last, for the host to read (the stand-in shows it by a log line only); -1 for none
	public static int shown = -1;

	private TapjoyViewNotifier viewNotifier = null;

	public static void requestTapjoyConnect(Context context, String appId, String secretKey) {
		if (instance == null) instance = new TapjoyConnect();
		Log.d(TAG, "connected " + appId);
	}

	// Null until requestTapjoyConnect.
	public static TapjoyConnect getTapjoyConnectInstance() {
		return instance;
	}

	// Credits the balance (tests and the host; a real account is credited by completed offers).
	public static synchronized void awardTapPoints(int points) {
		balance += points;
		Log.d(TAG, "awarded " + points + ", balance " + balance);
	}

	public void setTapjoyViewNotifier(TapjoyViewNotifier notifier) {
		viewNotifier = notifier;
	}

	public void appResume() { }
	public void appPause() { }

	public void getTapPoints(final TapjoyNotifier notifier) {
		final int total;
		synchronized (TapjoyConnect.class) {
			total = balance;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				notifier.getUpdatePoints(CURRENCY, total);
			}
		});
	}

	public void spendTapPoints(final int points, final TapjoySpendPointsNotifier notifier) {
		final boolean ok;
		final int total;
		synchronized (TapjoyConnect.class) {
			ok = points >= 0 && points <= balance;
			if (ok) balance -= points;
			total = balance;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (ok)
					notifier.getSpendPointsResponse(CURRENCY, total);
				else
					notifier.getSpendPointsResponseFailed("Balance too low");
			}
		});
	}

	public void getFullScreenAd(final TapjoyFullScreenAdNotifier notifier) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				notifier.getFullScreenAdResponse();
			}
		});
	}

	public void showFullScreenAd() {
		showView(VIEW_FULLSCREEN_AD);
	}

	public void showOffers() {
		showView(VIEW_OFFERS);
	}

	// Opens and closes the view through the notifier.
	private void showView(final int viewType) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "view " + viewType + " shown");
				shown = viewType;
				if (viewNotifier == null) return;
				// All four callbacks run at once here; Tapjoy's own view closes only when the user
				// leaves it.
				viewNotifier.viewWillOpen(viewType);
				viewNotifier.viewDidOpen(viewType);
				viewNotifier.viewWillClose(viewType);
				viewNotifier.viewDidClose(viewType);
			}
		});
	}
}
