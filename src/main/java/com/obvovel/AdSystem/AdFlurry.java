/*
 * Shows a Flurry full-screen offerwall. The constructor starts a Flurry session, initialises ads
 * and sets user cookies holding the device ID and the OBVOVEL_APPID value. ShowOfferWall registers
 * this object as the ad listener and posts a request for an ad space named after that value. A
 * failed fetch is passed to the manager as OfferwallFail; every other callback only logs.
 */
package com.obvovel.AdSystem;

import android.util.Log;

import com.flurry.android.FlurryAdListener;
import com.flurry.android.FlurryAdSize;
import com.flurry.android.FlurryAdType;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;

class AdFlurry implements AdOfferwall, FlurryAdListener
{
	AdSystem adSystem = null;
	AdServiceListener listener;
	AdManager manager;
	
	int screenWidth;
	int screenHeight;
	
	public AdFlurry(AdManager manager, String AppID) 
	{
		this.manager = manager;
		adSystem =	manager.adSystem;
		listener = manager;
		
		FlurryAgent.onStartSession(manager.adSystem.getActivity(), AppID);
		FlurryAgent.initializeAds(manager.adSystem.getActivity());

		HashMap<String, String> cookies = new HashMap<String, String>();		
		String appName	= adSystem.getConfigKey(AdConfigKey.OBVOVEL_APPID);
		
		@SuppressWarnings("deprecation")
		String deviceID	= adSystem.GetDeviceID();
		
		cookies.put("UUID", deviceID);
		cookies.put("app", appName);
		
		FlurryAgent.setUserCookies(cookies);
	}

	
	@Override
	public void CloseOfferWall()
	{
	}
	
	@Override
	public void ShowOfferWall()
	{	
		// The listener is cleared once the posted getAd has run, so its callbacks reach this
		// object.
		FlurryAgent.setAdListener(this);
		
		final String appName	= this.adSystem.getConfigKey(AdConfigKey.OBVOVEL_APPID);
		
		
		// View.post runs the request on the UI thread that owns the banner layout.
		manager.bannerLayout.post(new Runnable() 
		{	
			@Override
			public void run() 
			{			
				// The request is skipped if the system or its activity is gone, but the listener
				// is still cleared.
				if(adSystem != null && adSystem.getActivity() != null)
				{
					FlurryAgent.initializeAds(adSystem.getActivity());

					// An OBVOVEL_APPID of "game" gives the ad space "GAME_OFFERWALL", shown full
					// screen in the root view.
					FlurryAgent.getAd(adSystem.getActivity(), appName.toUpperCase() + "_OFFERWALL", adSystem.rootView, FlurryAdSize.FULLSCREEN, 15);
				}
				FlurryAgent.setAdListener(null);
			}		
		});
	}
	
	
	@Override
	public void onAdClosed(String spaceName)
	{
		Log.i("ADSystem", "FLURRY onAdClosed");
	}


	@Override
	public void onApplicationExit(String spaceName)
	{
		Log.i("ADSystem", "FLURRY onApplicationExit");
	}


	@Override
	public void onRenderFailed(String spaceName)
	{
		Log.e("ADSystem", "FLURRY onRenderFailed");
	}


	/**
	 * Returning true lets Flurry show every ad type it delivers.
	 */
	@Override
	public boolean shouldDisplayAd(String spaceName, FlurryAdType adType)
	{
		return true;
	}


	@Override
	public void spaceDidFailToReceiveAd(String spaceName)
	{		
		if(listener != null)
		{
			listener.OfferwallFail(ADSERVICES.FLURRY);
		}
	}


	@Override
	public void spaceDidReceiveAd(String spaceName)
	{
		Log.i("ADSystem", "FLURRY spaceDidReceiveAd");
	}
}
