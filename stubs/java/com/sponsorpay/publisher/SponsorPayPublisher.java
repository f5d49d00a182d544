// Stand-in for the SponsorPay SDK's SponsorPayPublisher (not served by Maven Central): the offer-wall intent.
package com.sponsorpay.publisher;

import android.content.Context;
import android.content.Intent;

public class SponsorPayPublisher {
	public static final String ACTION_OFFER_WALL = "com.sponsorpay.OFFER_WALL";

	// The flag (the caller passes false) has no use in the stand-in wall.
	public static Intent getIntentForOfferWallActivity(Context context, boolean flag) {
		return new Intent(ACTION_OFFER_WALL);
	}
}
