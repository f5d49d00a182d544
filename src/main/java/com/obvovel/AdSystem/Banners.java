/*
 * Manages a banner area that shows one banner at a time. It creates up to four banner services by
 * reflection, places their views in the shared banners layout, and shows the first ready provider
 * from a priority list that Refresh rebuilds from the "Banner" field of incoming JSON. Load and
 * failure callbacks from the services swap the shown banner toward a higher-priority provider or
 * away from a failed one. While banners are shown and the activity is started, a timer asks every
 * listed provider to refresh. View changes are posted to the layout's thread, while the choice of
 * banner is made on the calling thread.
 */
package com.obvovel.AdSystem;

import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.obvovel.AdSystem.ProvidersParams.IAdAmazonParams;
import com.obvovel.AdSystem.ProvidersParams.IAdInmobiParams;
import com.obvovel.AdSystem.ProvidersParams.IAdMillennialParams;
import com.obvovel.AdSystem.ProvidersParams.IAdMobParams;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class Banners implements Communicator.ICommunicatorModule, AdSystem.IAdSystemNotification
{
	/**
	 * Indexes into banners and into the name table in GetParameters; BANNERS_COUNT also serves as
	 * the "nothing shown" value of currentProvider.
	 */
	public static final int	BANNER_INMOBI		= 0;
	public static final int	BANNER_ADMOB		= 1;
	public static final int	BANNER_MILLENNIAL	= 2;
	public static final int	BANNER_AMAZON		= 3;
	public static final int	BANNERS_COUNT		= 4;
	private Timer			timer				= null;
	/**
	 * show records what the caller asked for through Show and Hide, and appActive follows OnStart
	 * and OnStop; the timer runs only while both are true.
	 */
	private boolean			show				= false;
	private boolean			appActive			= true;
	
	/**
	 * Index of the banner now on screen, or BANNERS_COUNT when none is shown.
	 */
	private Integer			currentProvider		= BANNERS_COUNT;
	/**
	 * Provider indexes in display preference order, best first; the list is empty until the first
	 * Refresh, so no banner can show before then.
	 */
	private List<Integer>	priorities			= new LinkedList<Integer>();
	private IBannerService []	banners = new IBannerService[BANNERS_COUNT];
	
	private IBanners iBanners;
	
	private com.obvovel.AdSystem.Communicator communicator;
	
	/**
	 * One listener shared by all services; each service reports with the index it was given in
	 * GetBannerService.
	 */
	private IBannerServiceListener listener = new IBannerServiceListener()
	{
		@Override
		public void OnBannerOpen(int provider)
		{
			iBanners.OnBannersOpen(provider);
		}

		@Override
		public void OnBannerClose(int provider)
		{
			iBanners.OnBannersClose(provider);
		}

		@Override
		public void OnBannerLoaded(int provider)
		{
			// Walks the priorities from the top. Reaching the shown provider first means it
			// already outranks the loaded one, so nothing changes; reaching the loaded one first
			// means it outranks the shown one, so the banner is swapped. Example: priorities [1,
			// 0] with 0 shown; provider 1 loads and matches at the first step, and ShowBanner then
			// picks 1 if it reports a banner. With nothing shown, any listed provider that loads
			// triggers a show.
			for (Integer newProvider : priorities)
			{
				if (newProvider == currentProvider)
					break;
				if (newProvider == provider)
				{
					HideBanner();
					ShowBanner();
					break;
				}
			}
			iBanners.OnBannersLoaded(provider);	
		}

		@Override
		public void OnBannerLoadFailed(int provider)
		{
			// Only a failure of the banner on screen matters; ShowBanner then takes the first
			// provider in priority order that still reports a banner, which may be none.
			if (provider == currentProvider)
			{
				HideBanner();
				ShowBanner();
			}
			iBanners.OnBannersLoadFailed(provider);
		}
	};

	

	public Banners(com.obvovel.AdSystem.Communicator communicator, IBanners iBanners, Params params)
	{
		this.communicator = communicator;
		this.iBanners = iBanners;
		
		// Registers with both the communicator and AdSystem; AdSystem.GetInstance asserts, so
		// AdSystem must be created before this object.
		communicator.SetBanners(this);
		AdSystem.GetInstance().AddListener(this);

		final LinearLayout layout = AdSystem.GetInstance().GetBannersLayout();
		// Without a banners layout no service is created, every slot stays null, and Show has
		// nothing to display.
		if (layout != null)
		{
			for (int provider = 0; provider < BANNERS_COUNT; ++provider)
			{
				final IBannerService banner = GetBannerService(provider, params);
				banners[provider] = banner;
				if (banner != null)
					layout.post(new Runnable()
					{
						public void run()
						{
							layout.addView(banner.GetView());
							banner.GetView().setVisibility(View.GONE);
						}
					});
			}
		}
	}
	
	public void Show()
	{
		final LinearLayout layout = AdSystem.GetInstance().GetBannersLayout();
		// Further Show calls while already shown do nothing; the layout is also raised in front of
		// its siblings.
		if (layout != null && !show)
		{
			show = true;
			StartSchedule();
			layout.post(new Runnable()
			{
				public void run()
				{
					layout.setVisibility(View.VISIBLE);
					layout.bringToFront();
				}
			});
			// ShowBanner posts its own view change after the layout change queued above, so the
			// layout is made visible first.
			ShowBanner();
		}
	}
	
	public void Hide()
	{
		final LinearLayout layout = AdSystem.GetInstance().GetBannersLayout();
		// The flag and timer are cleared even when there is no layout, so a later Show starts a
		// fresh timer.
		show = false;
		if (timer != null)
			timer.cancel();
		timer = null;
		if (layout != null)
		{
			layout.post(new Runnable()
			{
				public void run()
				{
					layout.setVisibility(View.GONE);
				}
			});
			HideBanner();
		}
	}
	
	/**
	 * Stops the timer, unregisters from AdSystem and the communicator, then releases every created
	 * service and clears its slot.
	 */
	public void Release()
	{
		if (timer != null)
			timer.cancel();
		timer = null;
		AdSystem.GetInstance().RemoveListener(this);
		communicator.SetBanners(null);
		for (int banner = 0; banner < BANNERS_COUNT; ++banner)
			if (banners[banner] != null)
			{
				banners[banner].Release();
				banners[banner] = null;
			}
	}
	
	/**
	 * Shows the first provider in priority order that has a banner ready, while banners are shown.
	 * If none is ready, currentProvider keeps its previous value.
	 */
	private void ShowBanner()
	{
		final LinearLayout layout = AdSystem.GetInstance().GetBannersLayout();
		if (layout != null && show)
			for (Integer provider : priorities)
			{
				final IBannerService banner = banners[provider];
				if (banner != null && banner.BannerAvailable())
				{
					currentProvider = provider;
					banner.BannerShow();
					layout.post(new Runnable()
					{
						public void run()
						{
							final View adView = banner.GetView();
							adView.setVisibility(View.VISIBLE);
							adView.setBackgroundColor(Color.TRANSPARENT);
							adView.bringToFront();
							adView.refreshDrawableState();
						}
					});
					break;
				}
			}
	}	
	
	private void HideBanner()
	{
		final LinearLayout layout = AdSystem.GetInstance().GetBannersLayout();
		if (currentProvider != BANNERS_COUNT && layout != null)
		{
			// Read before currentProvider is reset to the sentinel, which is not a valid array
			// index.
			final IBannerService banner = banners[currentProvider];
			currentProvider = BANNERS_COUNT;
			if (banner != null)
			{
				// BannerHide runs on the calling thread; only the view change is posted.
				banner.BannerHide();
				layout.post(new Runnable()
				{
					public void run()
					{
						banner.GetView().setVisibility(View.GONE);
					}
				});
			}
		}
	}
	
	private void StartSchedule()
	{
		if (show && appActive && timer == null)
		{
			// A cancelled Timer can't be scheduled again, so a new one is made each time and the
			// field is set to null whenever it is cancelled.
			timer = new Timer();
			// Runs at once and then every 30000 ms (30 s) on the timer's own thread, refreshing
			// every listed provider and not only the one shown.
			timer.scheduleAtFixedRate(new TimerTask()
			{
				@Override
				public void run()
				{
					for (Integer provider : priorities)
						if (banners[provider] != null)
							banners[provider].BannerRefresh();
				}
			}, 0, 30000);
		}
	}
	
	@Override
	public void Refresh(JSONObject data)
	{
		// optString yields an empty string when the key is missing, which gives an empty priority
		// list and hides whatever is shown.
		String activeBanners = data.optString("Banner");
		List<Integer> newPriorities = new LinkedList<Integer>();
		if (!activeBanners.isEmpty())
		{
			// The value is a comma-separated list of names, matched after trimming and ignoring
			// case; known names keep their listed order and are added again if repeated. Example:
			// "admob, Inmobi" gives [1, 0].
			String [] banners = activeBanners.split(",");
			for (int index = 0; index < banners.length; ++index)
				if (banners[index].trim().equalsIgnoreCase("ADMOB"))
					newPriorities.add(BANNER_ADMOB);
				else if (banners[index].trim().equalsIgnoreCase("INMOBI"))
					newPriorities.add(BANNER_INMOBI);
				else if (banners[index].trim().equalsIgnoreCase("MILLENNIAL"))
					newPriorities.add(BANNER_MILLENNIAL);
				else if (banners[index].trim().equalsIgnoreCase("AMAZON"))
					newPriorities.add(BANNER_AMAZON);
				else
				{
					// An unknown name is replaced by Millennial if its service exists, otherwise
					// by Inmobi if that exists, and the replacement is never added twice; with
					// neither service, the name is dropped. Example: "foo" with a Millennial
					// service gives [2].
					if (this.banners[BANNER_MILLENNIAL] != null)
					{
						if (!newPriorities.contains(BANNER_MILLENNIAL))
							newPriorities.add(BANNER_MILLENNIAL);
					}
					else if (this.banners[BANNER_INMOBI] != null)
					{
						if (!newPriorities.contains(BANNER_INMOBI))
							newPriorities.add(BANNER_INMOBI);
					}
					Log.e("AdSystem: Banners", "System received request for banner from unknown provider: " + banners[index]);
				}
		}
		// The whole list is replaced; the timer task reads the field again on each run.
		priorities = newPriorities;
		// BANNERS_COUNT is never in the list, so with nothing shown this always tries to show a
		// banner; a shown provider that is still listed stays, even if it has dropped in rank.
		if (!newPriorities.contains(currentProvider))
		{
			HideBanner();
			ShowBanner();
		}
	}
	
	@Override
	public HashMap<String, HashMap<String, String>> GetParameters()
	{
		// Names by slot index, matching the BANNER_ constants, so index 1 is "Admob".
		String [] providers = {"Inmobi", "Admob", "Millennial", "Amazon"};		
		HashMap<String, HashMap<String, String>> data = new HashMap<String, HashMap<String, String>>();
		for (int index = 0; index < BANNERS_COUNT; ++index)
			if (banners[index] != null)
				data.put(providers[index], banners[index].GetParameters());
		return data;
	}
	
	/**
	 * Returns null when the provider's key is unset or the reflective call fails for any reason;
	 * Amazon is tried without checking a key.
	 */
	private IBannerService GetBannerService(int provider, Params params)
	{
		IBannerService banner = null;
		switch (provider)
		{
			case BANNER_INMOBI:
			{				
				if (params.inmobiAppId != null)
				{
					try
					{
						Class<?> bannerClass = Class.forName("com.obvovel.AdProviders.AdInmobi");
						// This overload also takes the shared listener and the slot index, so
						// callbacks can name their source.
						Method initBanner = bannerClass.getMethod("InitializeAdInmobi", new Class<?>[] {IAdInmobiParams.class, IBannerServiceListener.class, int.class});
						banner = (IBannerService)initBanner.invoke(null, new Object[] {params, listener, provider});
					}
					catch (Exception e)
					{
						Log.e("AdSystem: Banners", "System could not find library or class for Inmobi provider");
					}
				}
			}
			break;
			case BANNER_ADMOB:
			{
				if (params.adMobAdUnitId != null)
				{
					try
					{
						Class<?> bannerClass = Class.forName("com.obvovel.AdProviders.AdMob");
						Method initBanner = bannerClass.getMethod("InitializeAdMob", new Class<?>[] {IAdMobParams.class, IBannerServiceListener.class, int.class});
						banner = (IBannerService)initBanner.invoke(null, new Object[] {params, listener, provider});
					}
					catch (Exception e)
					{
						Log.e("AdSystem: Banners", "System could not find library or class for AdMob provider");			
					}
				}
			}
			break;
			case BANNER_AMAZON:
			{
				try
				{
					Class<?> bannerClass = Class.forName("com.obvovel.AdProviders.AdAmazon");
					Method initBanner = bannerClass.getMethod("InitializeAdAmazon", new Class<?>[] {IAdAmazonParams.class, IBannerServiceListener.class, int.class});
					banner = (IBannerService)initBanner.invoke(null, new Object[] {params, listener, provider});
				}
				catch (Exception e)
				{
					Log.e("AdSystem: Banners", "System could not find library or class for Amazon provider");
				}
			}
			break;
			case BANNER_MILLENNIAL:
			{
				if (params.millennialAppId != null)
				{
					try
					{
						Class<?> bannerClass = Class.forName("com.obvovel.AdProviders.AdMillennial");
						Method initBanner = bannerClass.getMethod("InitializeAdMillennial", new Class<?>[] {IAdMillennialParams.class, IBannerServiceListener.class, int.class});
						banner = (IBannerService)initBanner.invoke(null, new Object[] {params, listener, provider});
					}
					catch (Exception e)
					{
						Log.e("AdSystem: Banners", "System could not find library or class for Millennial provider");			
					}
				}
			}
		}
		return banner;
	}

	/**
	 * Callbacks to the host, passed on from the shared service listener with the provider index.
	 */
	public static interface IBanners
	{
		void OnBannersOpen(int bannerID);

		void OnBannersClose(int adID);

		void OnBannersLoaded(int adID);	

		void OnBannersLoadFailed(int adID);
	}

	/**
	 * BannerAvailable decides whether ShowBanner may pick a service. GetView is expected to return
	 * the same view each time, since the view is added to the layout once and later shown and
	 * hidden by a new GetView call.
	 */
	public static interface IBannerService
	{
		public void Release();

		public HashMap<String, String> GetParameters();

		public boolean BannerAvailable();

		public void BannerHide();

		public void BannerShow();

		public void BannerRefresh();

		public View GetView();
	}

	public static interface IBannerServiceListener
	{
		public void OnBannerOpen(int provider);

		public void OnBannerClose(int provider);

		public void OnBannerLoaded(int provider);

		public void OnBannerLoadFailed(int provider);
	}

	/**
	 * Key fields; a null Inmobi, AdMob or Millennial key makes GetBannerService skip that
	 * provider.
	 */
	public static class Params implements IAdAmazonParams, IAdInmobiParams, IAdMillennialParams, IAdMobParams
	{
		public String amazonAppKey			= null;
		public String inmobiAppId			= null;
		public String millennialAppId		= null;
		public String adMobAdUnitId			= null;

		@Override
		public String GetAmazonAppKey()
		{
			return amazonAppKey;
		}

		@Override
		public String GetInmobiAppId()
		{
			return inmobiAppId;
		}

		@Override
		public String GetMillennialAppId()
		{
			return millennialAppId;
		}

		@Override
		public String GetAdMobAdUnitId()
		{
			return adMobAdUnitId;
		}
	}

	@Override
	public void OnCreate(){}

	@Override
	public void OnStart()
	{
		// Resumes refreshing only if banners were being shown when the activity stopped.
		appActive = true;
		StartSchedule();
	}

	@Override
	public void OnResume(){}

	@Override
	public void OnStop()
	{
		// show is kept, so the next OnStart restarts the timer; the shown banner is left on
		// screen.
		appActive = false;
		if (timer != null)
			timer.cancel();
		timer = null;
	}

	@Override
	public void OnPause(){}

	@Override
	public void OnDestroy()
	{
		// Release removes this object from the AdSystem listener set, which lets the loop in
		// AdSystem.OnDestroy move on to the next listener.
		Release();
	}

	@Override
	public void OnActivityResult(int requestCode, int resultCode, Intent data){}
}
