// Stand-in for the SponsorPay SDK's InstallReferrerReceiver (not served by Maven Central): records the install referrer.
package com.sponsorpay.sdk.android.advertiser;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class InstallReferrerReceiver extends BroadcastReceiver {
	// Last referrer received, for tests.
	public static String lastReferrer = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		lastReferrer = intent.getStringExtra("referrer");
		Log.d("InstallReferrerReceiver", "referrer: " + lastReferrer);
	}
}
