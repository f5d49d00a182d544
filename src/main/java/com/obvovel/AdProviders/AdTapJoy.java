/*
 * Connects to Tapjoy once and serves it as a shared, reference-counted interstitial and offer-wall
 * provider that also receives AdSystem lifecycle events. Interstitial loads report through a
 * full-screen notifier, and a view notifier reports show and hide only while the interstitial was
 * the last module shown. On each OnStart or Refresh it reads the user's point balance, spends all
 * of it, and on success passes that amount to the offer-wall listener. The SDK is resumed and
 * paused with the interstitial lifecycle.
 */
package com.obvovel.AdProviders;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.obvovel.AdSystem.AdSystem;
import com.obvovel.AdSystem.Advertisers;
import com.obvovel.AdSystem.Interstitials;
import com.obvovel.AdSystem.OfferWalls;
import com.obvovel.AdSystem.ProvidersParams.IAdTapjoyParams;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyFullScreenAdNotifier;
import com.tapjoy.TapjoyNotifier;
import com.tapjoy.TapjoySpendPointsNotifier;
import com.tapjoy.TapjoyViewNotifier;

import java.util.HashMap;

public class AdTapJoy implements  Interstitials.IInterstitialsService, OfferWalls.IOfferWallsService, Advertisers.IAdvertisersService, AdSystem.IAdSystemNotification
{
	private static final int interstitialId = 0;
	private static final int offerWallId = 0;

	private static AdTapJoy instance = null;
	private static int refCount = 0;

	private enum EModules
	{
		MODULE_NONE,
		MODULE_INTERSTITIAL,
		MODULE_OFFERWALL
	}

	/**
	 * Balance read by OnStart and held until the spend answer arrives, because the success
	 * callback reports this amount rather than its own total.
	 */
	private int pointsToGive = 0;
	/**
	 * The last module shown. InterstitialShow and OfferWallsShow set it so that offer-wall screens
	 * raise no interstitial show or hide events.
	 */
	private EModules moduleShow = EModules.MODULE_NONE;
	private Interstitials.IInterstitialsListener iInterstitialsListener = null;
	private OfferWalls.IOfferWallsListener iOfferWallsListener = null;

	private final IAdTapjoyParams params;

	private TapjoyViewNotifier viewNotifier = new TapjoyViewNotifier() {

		@Override
		public void viewWillOpen(int viewType) {

		}

		@Override
		public void viewWillClose(int viewType) {

		}

		@Override
		public void viewDidOpen(int viewType) {
			if( moduleShow ==  EModules.MODULE_INTERSTITIAL )
				iInterstitialsListener.OnInterstitialShow(interstitialId);
		}

		@Override
		public void viewDidClose(int viewType) {
			if( moduleShow ==  EModules.MODULE_INTERSTITIAL )
				iInterstitialsListener.OnInterstitialHide(interstitialId);
		}
	};

	private AdTapJoy(IAdTapjoyParams params)
	{
		this.params = params;

		final Activity activity = AdSystem.GetInstance().GetActivity();
		TapjoyConnect.requestTapjoyConnect(activity, params.GetTapjoyAppID(), params.GetTapjoyAppSecretKey());
		TapjoyConnect.getTapjoyConnectInstance().setTapjoyViewNotifier(viewNotifier);

		// Registers for AdSystem lifecycle calls such as OnStart, which drives point collection;
		// Release at zero and OnDestroy remove it.
		AdSystem.GetInstance().AddListener(this);

		// The constructor sets the shared instance itself, so the initializer just returns the new
		// object.
		instance = this;
	}

	public static AdTapJoy InitializeAdTapJoy(IAdTapjoyParams params)
	{
		if (params.GetTapjoyAppID() == null || params.GetTapjoyAppSecretKey() == null)
		{
			return null;
		}

		refCount++;

		// Later calls return the existing instance and ignore their params.
		if( instance != null )
			return instance;

		return new AdTapJoy(params);
	}

	@Override
	public void Release()
	{
		if( this == instance )
		{
			refCount--;
			if( refCount == 0 )
			{
				AdSystem.GetInstance().RemoveListener(instance);
				instance = null;
			}
		}
	}

	@Override
	public void OnInterstitialStart() {
		TapjoyConnect.getTapjoyConnectInstance().appResume();
	}

	@Override
	public void OnInterstitialStop() {
		TapjoyConnect.getTapjoyConnectInstance().appPause();
	}

	@Override
	public void OnInterstitialDestroy() {

	}

	@Override
	public void InterstitialShow() {
		moduleShow = EModules.MODULE_INTERSTITIAL;
		TapjoyConnect.getTapjoyConnectInstance().showFullScreenAd();
	}

	private TapjoyFullScreenAdNotifier fullScreenAdNotifier = new TapjoyFullScreenAdNotifier() {

		@Override
		public void getFullScreenAdResponseFailed(int error) {
			iInterstitialsListener.OnInterstitialLoadFailed(interstitialId);
			Log.d("AdSystem: Interstitials", "TapJoy: Failed to load interstitial: " + error);
		}

		@Override
		public void getFullScreenAdResponse() {
			iInterstitialsListener.OnInterstitialLoadCompleted(interstitialId);
		}
	};

	@Override
	public void InterstitialLoad() {
		TapjoyConnect.getTapjoyConnectInstance().getFullScreenAd(fullScreenAdNotifier);
		// Load-started is reported right after the request is issued. The interstitial listener is
		// called directly, so InterstitialSetListener must come first.
		iInterstitialsListener.OnInterstitialLoadStarted(interstitialId);
	}

	@Override
	public void InterstitialSetListener(Interstitials.IInterstitialsListener iInterstitialsListener) {
		this.iInterstitialsListener = iInterstitialsListener;
	}

	@Override
	public void Refresh() {
		// Re-polls the point balance the same way OnStart does.
		this.OnStart();
	}

	@Override
	public void OfferWallsShow() {
		moduleShow = EModules.MODULE_OFFERWALL;
		TapjoyConnect.getTapjoyConnectInstance().showOffers();
	}

	@Override
	public void OfferWallsSetListener(OfferWalls.IOfferWallsListener iOfferWallsListener) {
		this.iOfferWallsListener = iOfferWallsListener;
	}

    @Override
	public void OnCreate() {	}  // not needed

    @Override
	public void OnStart()
	{
		TapjoyConnect.getTapjoyConnectInstance().getTapPoints(new TapjoyNotifier()
		{
			@Override
			public void getUpdatePointsFailed(String error)
			{
				Log.w("AdSystem: OfferWalls", "TapJoy: Unable to update " + error + " state");
			}

			@Override
			public void getUpdatePoints(String currencyName, int pointTotal)
			{
				// A zero balance spends nothing. A balance of 15 spends 15 and, on success, the
				// offer-wall listener receives 15.
				if( pointTotal > 0 )
				{
					Log.d("AdSystem: OfferWalls", "TapJoy: Preparing to spend: " + pointTotal + " " + currencyName);
					pointsToGive = pointTotal;
					TapjoyConnect.getTapjoyConnectInstance().spendTapPoints(pointTotal, spendPointsNotifier);
				}
			}});
	}

    @Override
	public void OnResume() {
	}

    @Override
	public void OnStop() {
	}

    @Override
	public void OnPause() {
	}

    @Override
	public void OnDestroy() {
        AdSystem.GetInstance().RemoveListener(this);    	
	}

    @Override
	public void OnActivityResult(int requestCode, int resultCode, Intent data) {	}	// not needed
	
	private TapjoySpendPointsNotifier spendPointsNotifier = new TapjoySpendPointsNotifier()
	{
		@Override
		public void getSpendPointsResponse(String currencyName, int pointTotal)
		{
 			Log.d("AdSystem: OfferWalls", "TapJoy: " + pointsToGive + " " + currencyName + " spent successfully");
			iOfferWallsListener.OnOfferWallPointsReceived(offerWallId, pointsToGive);
			// Reset after either outcome, so the next poll starts from zero.
			pointsToGive = 0;
		}

		@Override
		public void getSpendPointsResponseFailed(String error)
		{
 			Log.w("AdSystem: OfferWalls", "TapJoy: Unable to spend: " + error);
			pointsToGive = 0;
		}
	};

	@Override
	public HashMap<String, String> GetParameters() {
		HashMap<String, String> paramsList = new HashMap<String, String>();
		paramsList.put("AppId", this.params.GetTapjoyAppID());
		paramsList.put("AppSecretKey", this.params.GetTapjoyAppSecretKey());
		return paramsList;		
	}

}
