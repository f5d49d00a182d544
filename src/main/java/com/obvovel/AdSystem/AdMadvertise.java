/*
 * Wraps a Madvertise banner view for the shared AdService base. The constructor creates the view
 * and registers this object as its callback listener; an exception there is only logged, and
 * construction ends at the step that failed. Outcomes are reported only from onLoaded. Show, hide
 * and refresh do nothing.
 */
package com.obvovel.AdSystem;

import android.util.Log;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import de.madvertise.android.sdk.MadvertiseView;

class AdMadvertise extends AdService implements MadvertiseView.MadvertiseViewCallbackListener
{
	
	protected AdMadvertise(AdManager parent, LinearLayout bannerLayout)
	{
		super(ADSERVICES.MADVERTISE, parent, bannerLayout);

		try
		{			
			MadvertiseView madView = new MadvertiseView(parent.activity);
			super.setView(madView);
			
			this.getView().setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			((MadvertiseView)this.getView()).setMadvertiseViewCallbackListener(this);						
		}
		catch(Exception ex)
		{
			Log.e("ADSystem", this.m_Name + " " + ex.getMessage());
			Log.e("ADSystem", this.m_Name + " " + ex.toString());
		}		
	}
	

	@Override
	public void RefreshAd()
	{

	}


	@Override
	protected void ShowBannerImpl()
	{
		
	}


	@Override
	protected void HideBannerImpl()
	{
			
	}


	@Override
	public void onError(Exception exception)
	{
		
	}


	@Override
	public void onIllegalHttpStatusCode(int statusCode, String message)
	{
		
	}



	/**
	 * Success becomes BannerReady and failure becomes BannerFail. When no listener is set, only an
	 * error is logged.
	 */
	@Override
	public void onLoaded(boolean success, MadvertiseView madView) 
	{
		if(success)
		{
			if(listener != null)
			{
				listener.BannerReady(super.getName());
			}

			else
			{
				Log.e("ADSystem", this.m_Name + " listener not set"); 
			}
		}
		else
		{			
			if(listener != null)
			{
				listener.BannerFail(super.getName());
			}
			else
			{
				Log.e("ADSystem", this.m_Name + " listener not set"); 
			}		
		}
	}


	@Override
	public void onAdClicked()
	{
		
	}


	/**
	 * Stopping the view's request thread halts ad fetching while the application is paused.
	 */
	@Override
	public void onApplicationPause()
	{
		((MadvertiseView)getView()).stopRequestThread();
	}


	@Override
	public void onApplicationResume()
	{
		
	}
}
