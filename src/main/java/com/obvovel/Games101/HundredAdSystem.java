/*
 * Wires the ad system together for the game. The constructor creates the AdSystem singleton for
 * the Google market, then a Communicator, then each module (banners, interstitials, offer walls,
 * points, offers, advertisers) built on that communicator, with this object as the listener where
 * a module takes one. Start launches the communicator and shows banners only once, and lifecycle
 * and activity-result calls are forwarded to the singleton. Most callbacks are empty. Points and
 * offer-wall rewards are added to HundredRenderer.bonus_points, and offer updates go to
 * HundredRenderer when nativeGetShowOffers() allows it.
 */
package com.obvovel.Games101;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.obvovel.AdSystem.AdSystem;
import com.obvovel.AdSystem.Advertisers;
import com.obvovel.AdSystem.Banners;
import com.obvovel.AdSystem.Communicator;
import com.obvovel.AdSystem.DLC;
import com.obvovel.AdSystem.Device;
import com.obvovel.AdSystem.Interstitials;
import com.obvovel.AdSystem.ObvovelInterstitial;
import com.obvovel.AdSystem.OfferWalls;
import com.obvovel.AdSystem.Offers;
import com.obvovel.AdSystem.Points;

public class HundredAdSystem implements AdSystem.IAdSystemNotification, Communicator.ICommunicator, Banners.IBanners, DLC.IDLC, ObvovelInterstitial.IObvovelInterstitial, OfferWalls.IOfferWalls, Points.IPoints, Offers.IOffers, Interstitials.IInterstitials {

	private final Communicator communicator;
	private final Banners banners;
	private final ObvovelInterstitial obvovelInterstitial;
	private final OfferWalls offerWalls;
	private final Points points;
	private final Offers offers;
	private final Interstitials interstitials;
	private final Advertisers advertisers;
	private String currentPackName = "";
	/**
	 * Static, so it stays true across instances, and a later HundredAdSystem will not restart the
	 * communicator or the banners.
	 */
	static boolean communicator_started = false;
	
	Hundred hundredMain;
	
	public HundredAdSystem(Activity mainActivity, ViewGroup rootView, Hundred hundred) {
		super();
		hundredMain = hundred;
		// Runs before the AdSystem.GetInstance() calls below in this constructor.
		AdSystem.CreateAdSystemInstance(mainActivity, Device.MARKET_GOOGLE);
		{
			Communicator.Params params = new Communicator.Params();
			params.appId = "YOUR_APP_ID";
			params.language = "en";
			params.secretKey = "YOUR_SECRET_KEY";
			// Every module below is handed this communicator, so it must exist first; for example,
			// Points calls SetPoints on it in its own constructor.
			this.communicator = new Communicator(this, params);
		}
		{
			// Builds a full-width bar 100 dp tall pinned to the bottom; the int cast truncates, so
			// density 1.5 gives 150 px and density 2.0 gives 200 px.
			LinearLayout bannersLayout = new LinearLayout(mainActivity);

			// Set layout params
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, (int)(100 * mainActivity.getResources().getDisplayMetrics().density));
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

			bannersLayout.setLayoutParams(lp);
			bannersLayout.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

			// rootView must be a RelativeLayout, because lp's bottom rule only applies there and
			// the cast passed to SetRootView throws otherwise.
			rootView.addView(bannersLayout);

			AdSystem.GetInstance().SetBannersLayout(bannersLayout);

			Banners.Params params = new Banners.Params();
			params.inmobiAppId = "YOUR_INMOBI_APP_ID";
			params.millennialAppId = "YOUR_MILLENNIAL_APP_ID";
			this.banners = new Banners(communicator, this, params);
		}
		AdSystem.GetInstance().SetRootView((RelativeLayout)rootView);
		{
			Interstitials.Params params = new Interstitials.Params();
			params.chartboostID = "YOUR_CHARTBOOST_ID";
			params.chartboostSignature = "YOUR_CHARTBOOST_SIGNATURE";
			this.interstitials = new Interstitials(communicator, this, params);
		}
		{
			ObvovelInterstitial.Params params = new ObvovelInterstitial.Params();
			params.appLanguages = "en fr de it es ru ja zh ko";
			this.obvovelInterstitial = new ObvovelInterstitial(communicator, this, params);
		}
		{
			OfferWalls.Params params = new OfferWalls.Params();
			params.tapjoyAppID = "YOUR_TAPJOY_APP_ID";
			params.tapjoyAppSecretKey = "YOUR_TAPJOY_APP_SECRET_KEY";
			params.sponsorpayID = "YOUR_SPONSORPAY_ID";
			this.offerWalls = new OfferWalls(communicator, this, params);
		}
		{
			// Points registers itself with the communicator in its constructor, so rewards in
			// responses that reach its Refresh come back to OnPointsReceived here.
			this.points = new Points(communicator, this);
		}
		{
			this.offers = new Offers(communicator, this);
		}
        {
            Advertisers.Params params = new Advertisers.Params();
            params.flurryApiKey = "YOUR_FLURRY_API_KEY";
            params.sponsorpayID = "YOUR_SPONSORPAY_ADVERTISER_ID";
            this.advertisers = new Advertisers(communicator, params);
        }
	}

	/**
	 * Only the first call across all instances starts the communicator and shows banners; later
	 * calls do nothing.
	 */
	public void Start() {
		if (!communicator_started) {
			communicator_started = true;
			this.communicator.Start();
			this.banners.Show();
		}
	}

	public Communicator GetCommunicator() {
		return this.communicator;
	}
	
	public Banners GetBanners() {
		return this.banners;
	}
	
	public ObvovelInterstitial GetObvovelInterstitial() {
		return this.obvovelInterstitial;
	}
	
	public OfferWalls GetOfferWalls() {
		return this.offerWalls;
	}
	
	public Offers GetOffers() {
		return this.offers;
	}
	
	public Interstitials GetInterstitials() {
		return this.interstitials;
	}

	@Override
	public void Release() { }

	/**
	 * Each lifecycle method below only forwards the call to the AdSystem singleton created in the
	 * constructor.
	 */
	@Override
	public void OnCreate() {
		AdSystem.GetInstance().OnCreate();
	}

	@Override
	public void OnStart() {
		AdSystem.GetInstance().OnStart();
	}

	@Override
	public void OnResume() {
		AdSystem.GetInstance().OnResume();
	}

	@Override
	public void OnStop() {
		AdSystem.GetInstance().OnStop();
	}

	@Override
	public void OnPause() {
		AdSystem.GetInstance().OnPause();
	}

	@Override
	public void OnDestroy() {
		AdSystem.GetInstance().OnDestroy();
	}
	
	@Override
	public void OnActivityResult(int requestCode, int resultCode, Intent data) {
		AdSystem.GetInstance().OnActivityResult(requestCode, resultCode, data);
	}

    // Communicator
    
	@Override
	public void OnCommunicatorFacebookInviteResponceReceived(int facebookInviteState) {
	}

	@Override
	public void OnCommunicatorResponceReceived() {
	}

	@Override
	public void OnCommunicatorResponceReceiveFailed() {
	}

	// Banners

	@Override
	public void OnBannersLoadFailed(int provider) {
	}

	@Override
	public void OnBannersLoaded(int provider) {
	}

	@Override
	public void OnBannersOpen(int provider){
	}

	@Override
	public void OnBannersClose(int provider) {
	}

    // DLC

    @Override
    public void OnDlcFileUpdateComplete(int group_id, String group_path) {
    }

    @Override
    public void OnDlcFileUpdateFailed(int fileGroupId) {
    }

    @Override
    public void OnDlcFileUpdateProgress(int fileGroupId, long percent,long size) {
    }

    @Override
    public void OnDlcFileUpdateStart(int fileGroupId, long size) {
    }

    @Override
    public void OnDlcFileUpdateUpToDate(int file_group_id) {
    }

    @Override
    public void OnDlcListUpdated() {
    }

	@Override
	public void OnDlcIsFileUpToDate(int id, boolean is_up_to_date){
	}

	// ObvovelInterstitial

	@Override
	public void OnObvovelInterstitialReloaded() { }

	@Override
	public void OnObvovelInterstitialClose(int buttonPressed) { }

	@Override
	public void OnObvovelInterstitialShow() { }

	@Override
	public void OnObvovelInterstitialRemoved() { }

	@Override
	public void OnObvovelInterstitialButtonWithError(int provider, int buttonIndex) {}

	@Override
	public void OnObvovelInterstitialCustomReloaded() { }

	@Override
	public void OnObvovelInterstitialCustomClose(int buttonPressed) { }

	@Override
	public void OnObvovelInterstitialCustomShow() { }

	@Override
	public void OnObvovelInterstitialCustomRemoved() { }

	@Override
	public void OnObvovelInterstitialCustomButtonWithError(int button, int error) { }

	// OfferWalls

	@Override
	public void OnOfferWallsPointsReceived(int provider, int points) {
		// Offer-wall points are added straight to the renderer's static total, which as an int
		// wraps around if the sum passes Integer.MAX_VALUE.
		HundredRenderer.bonus_points += points;
	}

	// Points

	@Override
	public boolean OnPointsReceived(String name, int count, int type) {
		// Returning true marks every reward as consumed, so Points always sends spend flags. A
		// reward named "fb" also adds its count to bonus_points and then sets spendfb=1.
		HundredRenderer.bonus_points += count;
		return true;
	}

	@Override
	public void OnOffersUpdate(int id, int provider, int timeLeft, String param) {
		// Updates are passed on only while nativeGetShowOffers() is true, and otherwise they are
		// dropped; id and param are never used.
		if (HundredRenderer.nativeGetShowOffers()) {
			HundredRenderer.SetOffer(provider, timeLeft);
		}
	}

	@Override
	public void OnOffersUpdateNext(int type, int timeLeft) {
		
	}

	@Override
	public void OnOffersExpired() {
		
	}

	@Override
	public void OnInterstitialsLoadStarted(int provider) { }

	@Override
	public void OnInterstitialsLoadCompleted(int provider) { }

	@Override
	public void OnInterstitialsLoadFailed(int provider) { }

	@Override
	public void OnInterstitialsShow(int provider) { }

	@Override
	public void OnInterstitialsHide(int provider) { }
}
