/*
 * Builds one service object per ad provider by looking up provider classes by name at run time and
 * calling a static factory method on each. A provider whose class or factory can't be used just
 * leaves its slot empty. Every factory receives the same Params object, which implements each
 * provider's parameter interface. After construction the object registers itself with the
 * communicator; Release undoes that registration and releases every service that was created, and
 * GetParameters reports each created service's parameters under a provider name.
 */
package com.obvovel.AdSystem;

import android.util.Log;

import com.obvovel.AdSystem.ProvidersParams.IAdAmazonParams;
import com.obvovel.AdSystem.ProvidersParams.IAdChartboostParams;
import com.obvovel.AdSystem.ProvidersParams.IAdFlurryParams;
import com.obvovel.AdSystem.ProvidersParams.IAdInmobiParams;
import com.obvovel.AdSystem.ProvidersParams.IAdMillennialParams;
import com.obvovel.AdSystem.ProvidersParams.IAdMobParams;
import com.obvovel.AdSystem.ProvidersParams.IAdSponsorpayParams;
import com.obvovel.AdSystem.ProvidersParams.IAdTapjoyParams;

import java.lang.reflect.Method;
import java.util.HashMap;

import org.json.JSONObject;

public class Advertisers implements Communicator.ICommunicatorModule
{
	/**
	 * Slot indexes into the advertisers array; the name table in GetParameters must list providers
	 * in this same order.
	 */
	public static final int	ADVERTISERS_MILLENNIAL	= 0;
	public static final int	ADVERTISERS_ADMOB		= 1;
	public static final int	ADVERTISERS_AMAZON		= 2;
	public static final int	ADVERTISERS_INMOBI		= 3;
	public static final int	ADVERTISERS_CHARTBOOST	= 4;
	public static final int	ADVERTISERS_FLURRY		= 5;
	public static final int	ADVERTISERS_SPONSORPAY	= 6;
	public static final int	ADVERTISERS_TAPJOY		= 7;
	/**
	 * Array size, one above the highest slot index.
	 */
	public static final int	ADVERTISERS_COUNT		= 8;

	private final Communicator communicator;

	/**
	 * An entry stays null for any provider whose class, factory method or factory call failed.
	 */
	private IAdvertisersService [] advertisers = new IAdvertisersService[ADVERTISERS_COUNT];

	public Advertisers(Communicator communicator, Advertisers.Params params)
	{
		this.communicator = communicator;

		try
		{
			Class<?> advertisersClass = Class.forName("com.obvovel.AdProviders.AdMillennial");
			Method initAdvertisers = advertisersClass.getMethod("InitializeAdMillennial", new Class<?>[] {IAdMillennialParams.class});
			// The factory is static, since it is invoked with a null target, and is found by its
			// exact parameter type. Its result must implement IAdvertisersService, or the cast
			// throws, which also lands in the catch below.
			advertisers[ADVERTISERS_MILLENNIAL] = (IAdvertisersService)initAdvertisers.invoke(null, new Object[] {params});
		}
		catch (Exception e)
		{
			// Any exception leaves the slot null and is only logged: a missing class, a missing
			// method, a failure inside the factory or a wrong return type. Construction carries on
			// with the next provider.
			advertisers[ADVERTISERS_MILLENNIAL] = null;
			Log.e("AdSystem: Advertisers", "System could not find library or class for Millennial provider");
		}

		try
		{
			Class<?> advertisersClass = Class.forName("com.obvovel.AdProviders.AdMob");
			// Banners looks up a factory with this same name but with extra listener and index
			// parameters, which is a different overload from this one.
			Method initAdvertisers = advertisersClass.getMethod("InitializeAdMob", new Class<?>[] {IAdMobParams.class});
			advertisers[ADVERTISERS_ADMOB] = (IAdvertisersService)initAdvertisers.invoke(null, new Object[] {params});
		}
		catch (Exception e)
		{
			advertisers[ADVERTISERS_ADMOB] = null;
			Log.e("AdSystem: Advertisers", "System could not find library or class for AdMob provider");
		}

		try
		{
			Class<?> advertisersClass = Class.forName("com.obvovel.AdProviders.AdAmazon");
			Method initAdvertisers = advertisersClass.getMethod("InitializeAdAmazon", new Class<?>[] {IAdAmazonParams.class});
			advertisers[ADVERTISERS_AMAZON] = (IAdvertisersService)initAdvertisers.invoke(null, new Object[] {params});
		}
		catch (Exception e)
		{
			advertisers[ADVERTISERS_AMAZON] = null;
			Log.e("AdSystem: Advertisers", "System could not find library or class for Amazon provider");
		}

		try
		{
			Class<?> advertisersClass = Class.forName("com.obvovel.AdProviders.AdInmobi");
			Method initAdvertisers = advertisersClass.getMethod("InitializeAdInmobi", new Class<?>[] {IAdInmobiParams.class});
			advertisers[ADVERTISERS_INMOBI] = (IAdvertisersService)initAdvertisers.invoke(null, new Object[] {params});
		}
		catch (Exception e)
		{
			advertisers[ADVERTISERS_INMOBI] = null;
			Log.e("AdSystem: Advertisers", "System could not find library or class for Inmobi provider");
		}

		try
		{
			Class<?> advertisersClass = Class.forName("com.obvovel.AdProviders.AdChartBoost");
			Method initAdvertisers = advertisersClass.getMethod("InitializeAdChartBoost", new Class<?>[] {IAdChartboostParams.class});
			advertisers[ADVERTISERS_CHARTBOOST] = (IAdvertisersService)initAdvertisers.invoke(null, new Object[] {params});
		}
		catch (Exception e)
		{
			advertisers[ADVERTISERS_CHARTBOOST] = null;
			Log.e("AdSystem: Advertisers", "System could not find library or class for Chartboost provider");
		}

		try
		{
			Class<?> advertisersClass = Class.forName("com.obvovel.AdProviders.AdFlurry");
			Method initAdvertisers = advertisersClass.getMethod("InitializeAdFlurry", new Class<?>[] {IAdFlurryParams.class});
			advertisers[ADVERTISERS_FLURRY] = (IAdvertisersService)initAdvertisers.invoke(null, new Object[] {params});
		}
		catch (Exception e)
		{
			advertisers[ADVERTISERS_FLURRY] = null;
			Log.e("AdSystem: Advertisers", "System could not find library or class for Flurry provider");
		}

		try
		{
			Class<?> advertisersClass = Class.forName("com.obvovel.AdProviders.AdSponsorPay");
			Method initAdvertisers = advertisersClass.getMethod("InitializeAdSponsorPay", new Class<?>[] {IAdSponsorpayParams.class});
			advertisers[ADVERTISERS_SPONSORPAY] = (IAdvertisersService)initAdvertisers.invoke(null, new Object[] {params});
		}
		catch (Exception e)
		{
			advertisers[ADVERTISERS_SPONSORPAY] = null;
			Log.e("AdSystem: Advertisers", "System could not find library or class for Sponsorpay provider");
		}

		try
		{
			Class<?> advertisersClass = Class.forName("com.obvovel.AdProviders.AdTapJoy");
			Method initAdvertisers = advertisersClass.getMethod("InitializeAdTapJoy", new Class<?>[] {IAdTapjoyParams.class});
			advertisers[ADVERTISERS_TAPJOY] = (IAdvertisersService)initAdvertisers.invoke(null, new Object[] {params});
		}
		catch (Exception e)
		{
			advertisers[ADVERTISERS_TAPJOY] = null;
			Log.e("AdSystem: Advertisers", "System could not find library or class for Tapjoy provider");
		}

		// The communicator receives this object only after every slot has been tried.
		communicator.SetAdvertisers(this);
	}

	/**
	 * Unregisters first, then releases and clears each created service; a second call finds every
	 * slot null and only repeats the unregister.
	 */
	public void Release()
	{
		communicator.SetAdvertisers(null);
		for (int index = 0; index < ADVERTISERS_COUNT; ++index)
			if (advertisers[index] != null)
			{
				advertisers[index].Release();
				advertisers[index] = null;
			}
	}

	/**
	 * Refreshed data is ignored here; nothing changes.
	 */
	@Override
	public void Refresh(JSONObject data)
	{

	}

	/**
	 * Builds a fresh map keyed by provider name, for example a single "Admob" entry when only the
	 * AdMob slot was created; providers that failed to load are left out rather than mapped to
	 * null.
	 */
	@Override
	public HashMap<String, HashMap<String, String>> GetParameters()
	{
		// Names are looked up by slot index, so position 1 must stay "Admob" to match
		// ADVERTISERS_ADMOB.
		String [] providers = {"Millennial",
							   "Admob",
							   "Amazon",
							   "Inmobi",
							   "Chartboost",
							   "Flurry",
							   "Sponsorpay",
							   "Tapjoy"};
		HashMap<String, HashMap<String, String>> data = new HashMap<String, HashMap<String, String>>();
		for (int index = 0; index < ADVERTISERS_COUNT; ++index)
			if (advertisers[index] != null)
				data.put(providers[index], advertisers[index].GetParameters());
		return data;
	}

	/**
	 * One holder for every provider's keys, passed to each factory through that provider's
	 * interface; fields left unset are returned as null by the getters.
	 */
	public static class Params implements IAdFlurryParams, IAdChartboostParams, IAdAmazonParams, IAdInmobiParams,
										  IAdMillennialParams, IAdMobParams, IAdSponsorpayParams, IAdTapjoyParams
	{
		public String flurryApiKey			= null;
		public String chartboostID			= null;
		public String chartboostSignature	= null;
		public String amazonAppKey			= null;
		public String inmobiAppId			= null;
		public String millennialAppId		= null;
		public String adMobAdUnitId			= null;
		public String sponsorpayID			= null;
		public String tapjoyAppID			= null;
		public String tapjoyAppSecretKey	= null;

		@Override
		public String GetFlurryApiKey()
		{			
			return flurryApiKey;
		}

		@Override
		public String GetChartboostID()
		{
			return chartboostID;
		}

		@Override
		public String GetChartboostSignature()
		{
			return chartboostSignature;
		}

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

		@Override
		public String GetSponsorpayID()
		{
			return sponsorpayID;
		}

		@Override
		public String GetTapjoyAppID()
		{
			return tapjoyAppID;
		}

		@Override
		public String GetTapjoyAppSecretKey()
		{
			return tapjoyAppSecretKey;
		}
	}

	/**
	 * The contract each factory result must meet; Advertisers.Release calls Release at most once
	 * per service because it clears the slot right after.
	 */
	public static interface IAdvertisersService
	{
		public void Release();

		public HashMap<String, String> GetParameters();
	}
}
