/*
 * Wraps the Google Mobile Ads banner view as one shared, reference-counted banner service. The
 * constructor creates a smart-banner AdView for the configured unit id. Start is reached only
 * through the listener-taking initializer; it installs the ad listener on the UI thread, loads a
 * first ad and pauses the view at once. BannerShow and BannerHide resume and pause the view, and
 * BannerRefresh loads a fresh ad; each of these view calls is posted to the banners layout so it
 * runs on the UI thread. Listener callbacks set the availability flag and forward events under the
 * banner id.
 */
package com.obvovel.AdProviders;

import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.obvovel.AdSystem.AdSystem;
import com.obvovel.AdSystem.Banners;
import com.obvovel.AdSystem.ProvidersParams.IAdMobParams;

import java.util.HashMap;

public class AdMob implements  Banners.IBannerService
{
	private static AdMob instance = null;
	private static int refCount = 0;

    /**
     * True after onAdLoaded and false after onAdFailedToLoad; it stays false until the first load
     * ends.
     */
    private boolean available = false;

	private final IAdMobParams params;
	private final AdView adMobView;
	private int bannerId = -1;
	private Banners.IBannerServiceListener iBannerListener = null;

	private AdMob(IAdMobParams params)
	{
		this.params = params;

		// Built on the calling thread, unlike the listener setup and load, which Start posts.
		this.adMobView = new AdView(AdSystem.GetInstance().GetActivity());
		this.adMobView.setAdSize(AdSize.SMART_BANNER);
		this.adMobView.setAdUnitId(params.GetAdMobAdUnitId());
	}

	public static AdMob InitializeAdMob(IAdMobParams params)
	{
		if (params.GetAdMobAdUnitId() == null)
		{
			// A missing unit id returns null before refCount is touched.
			return null;
		}

		refCount++;

		if( instance == null )
		{
			instance = new AdMob(params);
		}

		return instance;
	}

	public static AdMob InitializeAdMob(IAdMobParams params, Banners.IBannerServiceListener listener, int bnrId)
	{
		if (params.GetAdMobAdUnitId() == null)
		{
			return null;
		}

		refCount++;

		if(instance != null) {
			// Start runs only when neither a listener nor an id has been set yet. An instance made
			// by the one-argument initializer is started by the first call to this overload.
			if (instance.iBannerListener == null && instance.bannerId == -1) {
				instance.Start(listener, bnrId);
			}
		} else {
			instance = new AdMob(params);
			instance.Start(listener, bnrId);
		}

		return instance;
	}

	@Override
	public void Release()
	{
		if( this == instance )
		{
			refCount--;
			if( refCount == 0 )
				instance = null;
		}
	}
	
	private void Start(Banners.IBannerServiceListener listener, int bnrId)
	{
		this.iBannerListener = listener;
		this.bannerId = bnrId;

		final LinearLayout layout = AdSystem.GetInstance().GetBannersLayout();
		layout.post(new Runnable(){

			@Override
			public void run() {
				adMobView.setAdListener(new AdListener() {

					@Override
					public void onAdLoaded() {
						Log.d("AdSystem: Banners", "AdMob: onAdLoaded");
                        available = true;
						if( iBannerListener != null )
							iBannerListener.OnBannerLoaded(bannerId);
					}

					@Override
					public void onAdFailedToLoad(int errorCode) {
                        available = false;
						Log.d("AdSystem: Banners", "AdMob: onAdFailedToLoad(" + String.valueOf(errorCode) + ")");
						if( iBannerListener != null )
							iBannerListener.OnBannerLoadFailed(bannerId);
					}

					@Override
					public void onAdOpened() {
						Log.d("AdSystem: Banners", "AdMob: onAdOpened");
						if( iBannerListener != null )
							iBannerListener.OnBannerOpen(bannerId);
					}

					@Override
					public void onAdClosed() {
						Log.d("AdSystem: Banners", "AdMob: onAdClosed");
						if( iBannerListener != null )
							iBannerListener.OnBannerClose(bannerId);
					}

					@Override
					public void onAdLeftApplication() {
						Log.d("AdSystem: Banners", "AdMob: onAdLeftApplication");
					}
					
				});

				AdRequest adRequest = new AdRequest.Builder().build();
				adMobView.loadAd(adRequest);
				// Paused right after loading, so the banner stays idle until BannerShow resumes
				// it.
				adMobView.pause();
			}			
		});
	}

	@Override
	public void BannerShow() {
		LinearLayout layout = AdSystem.GetInstance().GetBannersLayout();
		layout.post(new Runnable(){

			@Override
			public void run() {
				adMobView.resume();
			}			
		});
	}

	@Override
	public void BannerHide() {
		LinearLayout layout = AdSystem.GetInstance().GetBannersLayout();
		layout.post(new Runnable(){

			@Override
			public void run() {
				adMobView.pause();
			}
		});
	}

	@Override
	public void BannerRefresh() {
		LinearLayout layout = AdSystem.GetInstance().GetBannersLayout();
		layout.post(new Runnable() {
			@Override
			public void run() {
				AdRequest adRequest = new AdRequest.Builder().build();
				// Requests a new ad and leaves the paused or resumed state as it is.
				adMobView.loadAd(adRequest);
			}
		});
	}

	@Override
	public boolean BannerAvailable() {
		return available;
	}

	@Override
	public View GetView() {
		return this.adMobView;
	}

	@Override
	public HashMap<String, String> GetParameters() {
		HashMap<String, String> paramsList = new HashMap<String, String>();
		paramsList.put("UnitId", this.params.GetAdMobAdUnitId());
		return paramsList;
	}
}
