// Stand-in for the SponsorPay SDK's SponsorPay (not served by Maven Central): records that the session started.
package com.sponsorpay;

import android.app.Activity;
import android.util.Log;

public class SponsorPay {
	// Number of start calls, for tests.
	public static int startCount = 0;

	public static void start(String appId, String userId, String securityToken, Activity activity) {
		startCount++;
		Log.d("SponsorPay", "started " + appId + " for " + userId);
	}
}
