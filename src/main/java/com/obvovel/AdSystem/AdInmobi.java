/*
 * Shows InMobi 320x50 banners through the shared AdService base. The constructor builds the ad
 * view, registers this object as its listener and gives it a request, in test mode when the
 * manager is testing, before attaching the view. RefreshAd swaps in a fresh request. Outcomes come
 * back through the SDK callbacks, which report BannerReady or BannerFail and pass ad-screen show
 * and dismiss events to the listener.
 */
package com.obvovel.AdSystem;

import android.util.Log;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.inmobi.androidsdk.IMAdListener;
import com.inmobi.androidsdk.IMAdRequest;
import com.inmobi.androidsdk.IMAdView;



class AdInmobi extends AdService implements IMAdListener
{
	
	IMAdRequest request;
	Thread requestThread;
	AdManager manager;
	
	public AdInmobi(AdManager manager , LinearLayout layout, String AppID)
	{		
		super(ADSERVICES.INMOBI, manager, layout);	
		
		super.setView(new IMAdView(manager.activity, IMAdView.INMOBI_AD_UNIT_320X50, AppID));		
		this.manager = manager;		
		this.getView().setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		
		((IMAdView)this.getView()).setIMAdListener(this);

		IMAdRequest request = new IMAdRequest();
		
		if(manager.IsTest())
		{
			request.setTestMode(true);								
		}
		
		((IMAdView)this.getView()).setIMAdRequest(request);		
		
		AttachView();		
	}


	
	@Override
	protected void ShowBannerImpl()
	{
		bannerLayout.post(new Runnable() 
		{			
			@Override
			public void run() 
			{		
			}		
		});
	}



	@Override
	protected void HideBannerImpl()
	{
		
	}

	
	@Override
	public void RefreshAd()
	{
		if(this.getView() != null)
		{
			// A new request is built on each refresh, so the manager's test flag is read again
			// every time.
			IMAdRequest request = new IMAdRequest();
			
			if(manager.IsTest())
			{
				request.setTestMode(true);
			}
			
			((IMAdView)this.getView()).setIMAdRequest(request);
		}
	}


	@Override
	public void onAdRequestCompleted(IMAdView adView)
	{
		// The "inmobiFail" test flag turns a successful load into a reported failure, which lets
		// the fallback path be exercised.
		if(manager.IsTest("inmobiFail"))
		{
			Log.d("ADSystem", this.m_Name + " TEST MODE: " + "inmobiFail" );
			listener.BannerFail(m_Name);
		}
		else
		{					
			// The view handed back by the SDK is stored before readiness is reported, so the
			// listener sees the loaded view.
			super.setView(adView);
			listener.BannerReady(m_Name);
		}
	}



	@Override
	public void onAdRequestFailed(IMAdView adView, IMAdRequest.ErrorCode errorCode)
	{
		Log.d("ADSystem", this.m_Name + " ErrorCode: " + errorCode);
		listener.BannerFail(m_Name);		
	}



	@Override
	public void onDismissAdScreen(IMAdView adView)
	{
		listener.onDismissAdScreen(m_Name);	
	}



	@Override
	public void onLeaveApplication(IMAdView adView)
	{
		
	}



	@Override
	public void onShowAdScreen(IMAdView adView)
	{
		listener.onShowAdScreen(m_Name);		
	}
}
