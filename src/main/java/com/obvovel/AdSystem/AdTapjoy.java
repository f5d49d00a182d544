/*
 * Wraps the Tapjoy SDK as a banner, interstitial and offer wall service. The constructor connects
 * with the app ID and secret, fixes the banner size at 320x50 with auto refresh off, and posts
 * AttachView. RefreshAd then requests a display ad, and the response becomes the current view and
 * is reported as ready. Points are collected in two steps: getPoints asks for the balance,
 * getUpdatePoints spends all of it and keeps the amount in reservedPoints, and the spend response
 * passes that amount to the system listener. ShowInterstitial fetches a featured app, which is
 * shown full screen only when the app listener allows it.
 */
package com.obvovel.AdSystem;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyDisplayAdNotifier;
import com.tapjoy.TapjoyDisplayAdSize;
import com.tapjoy.TapjoyFeaturedAppNotifier;
import com.tapjoy.TapjoyFeaturedAppObject;
import com.tapjoy.TapjoyLog;
import com.tapjoy.TapjoyNotifier;
import com.tapjoy.TapjoySpendPointsNotifier;
import com.tapjoy.TapjoyVideoNotifier;

class AdTapjoy extends AdService implements AdInterstitial, AdOfferwall,
        TapjoyDisplayAdNotifier, TapjoyNotifier, TapjoySpendPointsNotifier, TapjoyFeaturedAppNotifier, TapjoyVideoNotifier {
    /**
     * Static, so it is shared by all instances and stays true after the first construction.
     */
    static boolean constructed = false;
    private boolean m_GetVideo =false;
    AdManager manager;
    /**
     * Points spent but not yet reported; getUpdatePoints sets it and getSpendPointsResponse clears
     * it.
     */
    private int reservedPoints = 0;
    int currentAppID;

    public AdTapjoy(AdManager manager, LinearLayout layout,
                    final String tappID, final String tappSecret) {
        super(ADSERVICES.TAPJOY, manager, layout);

        this.manager = manager;
        final Context mContext = manager.activity;
        TapjoyLog.enableLogging(true);

        TapjoyConnect.requestTapjoyConnect(mContext, tappID, tappSecret);

        TapjoyConnect.getTapjoyConnectInstance().setBannerAdSize(
                TapjoyDisplayAdSize.TJC_AD_BANNERSIZE_320X50);
        TapjoyConnect.getTapjoyConnectInstance().enableBannerAdAutoRefresh(
                false);
        constructed = true;
        // No display ad exists yet, so unless one arrives before this runnable runs, it finds
        // adView null and only hides the layout's other children.
        super.AttachView();

    }

    @Override
    protected void ShowBannerImpl() {

        // Reattaching on each show adds a view that getDisplayAdResponse swapped in after the last
        // attach.
        super.AttachView();
    }

    @Override
    protected void HideBannerImpl() {

    }

    @Override
    public void getDisplayAdResponse(View adView) {

        // setView also posts removal of the previous banner, and the new view is sized to the
        // layout's current size before BannerReady is sent.
        setView(adView);
        ViewGroup.LayoutParams layout = new ViewGroup.LayoutParams(bannerLayout.getWidth(),
                bannerLayout.getHeight());
        adView.setLayoutParams(layout);

        listener.BannerReady(m_Name);

    }

    public void getDisplayAdResponseFailed(String error) {
        listener.BannerFail(m_Name);
    }

    /**
     * pointTotal is ignored, and the amount reported is the one reserved before the spend.
     * Example: a balance of 40 is spent, then 40 is reported and reservedPoints goes back to 0.
     */
    public void getSpendPointsResponse(String currencyName, int pointTotal) {
        if (reservedPoints > 0) {
            manager.adSystem.getListener().AdSystemPoints(this.getName(),
                    reservedPoints);
            Log.d("ADSystem", this.getName() + "Spend points:"+reservedPoints);
            reservedPoints = 0;
        }

    }

    public void getSpendPointsResponseFailed(String errorMessage) {

    }

    @Override
    public void getUpdatePoints(String currencyName, int pointTotal) {
        // Nothing is spent while no system listener exists, so points stay on the Tapjoy balance
        // until one is set.
        if ((pointTotal > 0) && (manager.adSystem.getListener() != null)) {
            reservedPoints = pointTotal;
            TapjoyConnect.getTapjoyConnectInstance().spendTapPoints(pointTotal,
                    this);
        }
        Log.d("ADSystem", this.getName() + " points:" + pointTotal);

    }

    @Override
    public void getUpdatePointsFailed(String error) {

    }

    @Override
	public void videoReady() {
		
	}

	@Override
	public void videoError(int statusCode) {
		
	}

	@Override
	public void videoComplete() {
		
	}



	@Override
	public void getFeaturedAppResponse(TapjoyFeaturedAppObject featuredApp) {
		// The full screen ad is shown only if the app allows an interstitial now; otherwise the
		// fetched app is not shown.
		if (manager.adSystem.getListener().canShowInterstitial()) {
			TapjoyConnect.getTapjoyConnectInstance().showFeaturedAppFullScreenAd();
		}
		
	}

	@Override
	public void getFeaturedAppResponseFailed(String error) {
		Log.d("ADSystem", this.getName() + "getFeaturedAppResponseFailed");
		
	}

    @Override
    public void ShowFeatureApp() {

        super.ShowFeatureApp();

    }

    @Override
    public void RefreshAd() {
        // The response arrives in getDisplayAdResponse or getDisplayAdResponseFailed.
        TapjoyConnect.getTapjoyConnectInstance().getDisplayAd(this);

    }

    @Override
    public void ShowOfferWall() {

        Log.d("ADSystem", m_Name + " Starting offerwall.");
        // Video offers are set up once per instance, before the first offer wall is shown.
        if (!m_GetVideo) {
        	Log.d("ADSystem", m_Name + " Enabling video offers.");
	        m_GetVideo = true;
	        TapjoyConnect.getTapjoyConnectInstance().initVideoAd(this);
	        }
        TapjoyConnect.getTapjoyConnectInstance().showOffers();
    }

    @Override
    public void CloseOfferWall() {

    }

    @Override
    public void ShowInterstitial() {
        Log.d("ADSystem", m_Name + " Requesting feature offer");
        // The result comes back through getFeaturedAppResponse or getFeaturedAppResponseFailed.
        TapjoyConnect.getTapjoyConnectInstance().getFeaturedApp(this);

    }

    public void getPoints() {
        // Starts the point flow; the balance arrives in getUpdatePoints.
        TapjoyConnect.getTapjoyConnectInstance().getTapPoints(this);

    }

}
