/*
 * Passes each install broadcast to both the Tapjoy referral tracker and the SponsorPay install
 * referrer receiver, creating a new instance of each per broadcast, so both SDKs get the same
 * intent.
 */
package com.obvovel.AdSystem;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sponsorpay.sdk.android.advertiser.InstallReferrerReceiver;
import com.tapjoy.TapjoyReferralTracker;

public class InstallBroadcastReciever extends BroadcastReceiver {
	public void onReceive(Context context, Intent intent) {
		TapjoyReferralTracker tapjoy = new TapjoyReferralTracker();
		tapjoy.onReceive(context, intent);
		
		InstallReferrerReceiver spInstallReferrerReceiver = new InstallReferrerReceiver();
		spInstallReferrerReceiver.onReceive(context, intent);
		
		}
	

}
