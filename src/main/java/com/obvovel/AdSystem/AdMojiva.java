/*
 * Shows a MASTAdView banner. The constructor builds and configures the view, sets test mode from
 * the manager, requests a first ad and registers itself for download callbacks. A finished
 * download reports BannerReady and makes the view visible. An error reports BannerFail and hides
 * the view. RefreshAd asks the view for a new ad.
 */
package com.obvovel.AdSystem;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.MASTAdView.MASTAdView;
import com.MASTAdView.MASTAdViewCore;

class AdMojiva extends AdService implements MASTAdViewCore.MASTOnAdDownload {

	protected AdMojiva(AdManager manager, LinearLayout layout, Integer siteid, Integer placeid) {
		// The manager is passed as the AdServiceListener, so it receives this banner's ready and
		// fail events.
		super(ADSERVICES.MOJIVA, manager, layout);

		// setView stores the view for getView, and each later call casts it back to MASTAdView.
		setView(new com.MASTAdView.MASTAdView(manager.activity, siteid, placeid));
		((com.MASTAdView.MASTAdView) getView()).setAdserverURL("http://ads.mojiva.com/ad");
		((com.MASTAdView.MASTAdView) getView()).setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		((com.MASTAdView.MASTAdView) getView()).setUpdateTime(30);

		if (manager.IsTest()) {
			((com.MASTAdView.MASTAdView) getView()).setTest(true);
		} else {
			((com.MASTAdView.MASTAdView) getView()).setTest(false);
		}

		((com.MASTAdView.MASTAdView) getView()).setInternalBrowser(false);

		((com.MASTAdView.MASTAdView) getView()).update();
		((com.MASTAdView.MASTAdView) getView()).setOnAdDownload(this);

	}

	@Override
	protected void ShowBannerImpl() {

	}

	@Override
	protected void HideBannerImpl() {

	}

	@Override
	public void begin(MASTAdView adView) {
	}

	@Override
	public void end(MASTAdView adView) {
		// A missing listener is only logged, and the view is still made visible below.
		if (listener != null) {
			listener.BannerReady(super.getName());
		} else {
			Log.e("ADSystem", m_Name + " listener not set");
		}

		adView.setVisibility(View.VISIBLE);
	}

	@Override
	public void error(MASTAdView adView, String error) {
		if (listener != null) {
			listener.BannerFail(super.getName());
		} else {
			Log.e("ADSystem", m_Name + " listener not set");
		}
		// GONE, unlike INVISIBLE, also gives up the layout space the failed banner held.
		adView.setVisibility(View.GONE);

	}

	@Override
	public void RefreshAd() {
		((com.MASTAdView.MASTAdView) getView()).update();

	}

}
