// Stand-in for the Tapjoy SDK's TapjoyReferralTracker (not served by Maven Central): records the install referrer.
package com.tapjoy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class TapjoyReferralTracker extends BroadcastReceiver {
	// Last referrer received, for tests.
	public static String lastReferrer = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		lastReferrer = intent.getStringExtra("referrer");
		Log.d("TapjoyReferralTracker", "referrer: " + lastReferrer);
	}
}
