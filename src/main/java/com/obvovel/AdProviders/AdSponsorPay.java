/*
 * Starts the SponsorPay SDK for the configured id and the device id, and exposes its offer wall as
 * a shared, reference-counted service. OfferWallsShow launches the offer wall activity from the
 * host activity for a result under a fixed request code; Refresh does nothing.
 */
package com.obvovel.AdProviders;

import android.app.Activity;

import com.obvovel.AdSystem.AdSystem;
import com.obvovel.AdSystem.Advertisers;
import com.obvovel.AdSystem.Device;
import com.obvovel.AdSystem.OfferWalls;
import com.obvovel.AdSystem.ProvidersParams.IAdSponsorpayParams;
import com.sponsorpay.SponsorPay;
import com.sponsorpay.publisher.SponsorPayPublisher;

import java.util.HashMap;

public class AdSponsorPay implements OfferWalls.IOfferWallsService, Advertisers.IAdvertisersService
{
	private static final int OFFERWALL_REQUEST_CODE = 879510;

	private static final int offerWallId = 1;

	private static AdSponsorPay instance = null;
	private static int refCount = 0;

	/**
	 * Captured when the instance is created, so AdSystem must already hold its activity by then.
	 */
	private final Activity activity = AdSystem.GetInstance().GetActivity();

	private OfferWalls.IOfferWallsListener iOfferWallsListener = null;
	private final IAdSponsorpayParams params;

	private AdSponsorPay(IAdSponsorpayParams params)
	{
		this.params = params;
		// Runs once per shared instance, because the initializer constructs only when no instance
		// exists.
		SponsorPay.start(params.GetSponsorpayID(), Device.DEVICE_ID, null, activity);
	}

	public static AdSponsorPay InitializeAdSponsorPay(IAdSponsorpayParams params)
	{
		// A missing id returns null before refCount is touched.
		if (params.GetSponsorpayID() == null)
		{
			return null;
		}

		refCount++;

		if( instance == null )
		{
			instance = new AdSponsorPay(params);
		}

		return instance;
	}

	@Override
	public void Release()
	{
		if( this == instance )
		{
			// At zero the static reference is cleared, so the next initializer call starts the SDK
			// again with the new params.
			refCount--;
			if( refCount == 0 )
			{
				instance = null;
			}
		}
	}

	@Override
	public void Refresh() {
		// Not needed
	}

	@Override
	public void OfferWallsShow() {
		activity.startActivityForResult(
				SponsorPayPublisher.getIntentForOfferWallActivity(activity, false),
				OFFERWALL_REQUEST_CODE
		);
	}

	@Override
	public void OfferWallsSetListener(OfferWalls.IOfferWallsListener iOfferWallsListener) {
		this.iOfferWallsListener = iOfferWallsListener;
	}

	@Override
	public HashMap<String, String> GetParameters() {
		HashMap<String, String> paramsList = new HashMap<String, String>();
		paramsList.put("Id", this.params.GetSponsorpayID());
		return paramsList;
	}
}
