/*
 * Picks one of two interstitial ad providers from a JSON "Feature" value, keeps that provider
 * started and loading, and passes its events on to the app's IInterstitials. The constructor
 * registers with the Communicator and builds each provider by reflection. A slot stays null when
 * its class or factory is missing, and each built provider is stopped at once and given the shared
 * listener. Refresh maps the name to a slot and calls the private Load, which stops the old
 * provider and starts and loads the new one. The listener's load callbacks keep
 * interstitialLoaded, which Show checks before it shows an ad and reloads. INTERSTITIALS_COUNT
 * also serves as the "no provider selected" index.
 */
package com.obvovel.AdSystem;

import android.util.Log;

import com.obvovel.AdSystem.ProvidersParams.IAdChartboostParams;
import com.obvovel.AdSystem.ProvidersParams.IAdTapjoyParams;

import java.lang.reflect.Method;
import java.util.HashMap;

import org.json.JSONObject;

public class Interstitials implements Communicator.ICommunicatorModule {
	/**
	 * Slot count, also used as the sentinel for no selected provider; valid slot indexes are 0 and
	 * 1.
	 */
	public static final int INTERSTITIALS_COUNT = 2;
	public static final int INTERSTITIAL_TAPJOY = 0;
	public static final int INTERSTITIAL_CHARTBOOST = 1;
	/**
	 * Starts at the sentinel, so the first Refresh naming a built provider goes through the switch
	 * branch of Load.
	 */
	private int currentInterstitial = INTERSTITIALS_COUNT;
	/**
	 * Only the listener's load callbacks and Load change this flag; Show refuses to show while it
	 * is false.
	 */
	private boolean interstitialLoaded = false;

	/**
	 * Indexed by the INTERSTITIAL_* constants; a slot stays null if its provider could not be
	 * built, and Refresh never selects a null slot.
	 */
	private IInterstitialsService[] interstitials = new IInterstitialsService[INTERSTITIALS_COUNT];
	/**
	 * One listener is shared by both providers; the provider index each callback carries goes to
	 * the app unchanged.
	 */
	private IInterstitialsListener listener = new IInterstitialsListener() {
		@Override
		public void OnInterstitialLoadStarted(int provider) {
			// A new load makes any earlier ad unavailable to Show until the completion callback
			// arrives.
			interstitialLoaded = false;
			iInterstitials.OnInterstitialsLoadStarted(provider);
		}
		@Override
		public void OnInterstitialLoadCompleted(int provider) {
			interstitialLoaded = true;
			iInterstitials.OnInterstitialsLoadCompleted(provider);
		}
		@Override
		public void OnInterstitialLoadFailed(int provider) {
			// A failed load stops the provider and drops the selection, so the next Refresh naming
			// the same provider is not skipped as unchanged and starts and loads it again.
			Load(INTERSTITIALS_COUNT);
			iInterstitials.OnInterstitialsLoadFailed(provider);
		}
		@Override
		public void OnInterstitialShow(int provider) {
			iInterstitials.OnInterstitialsShow(provider);
		}
		@Override
		public void OnInterstitialHide(int provider) {
			iInterstitials.OnInterstitialsHide(provider);
		}
	};
	
	private final Communicator communicator; 
	private final IInterstitials iInterstitials;
	
	/**
	 * Registers with the communicator before building providers; a provider that fails to build is
	 * only logged, so the object works with fewer slots.
	 */
	public Interstitials(Communicator _communicator, IInterstitials _IInterstitials, Params params) {
		communicator = _communicator;
		iInterstitials = _IInterstitials;
		
		communicator.SetInterstitials(this);
		
		try
		{
	        // Any failure here, from a missing class to an exception inside the factory, ends in
	        // the catch below and leaves the slot null.
	        Class<?> classDefinition = Class.forName("com.obvovel.AdProviders.AdTapJoy");
	        Method method = classDefinition.getMethod("InitializeAdTapJoy", IAdTapjoyParams.class);
			// The factory is static, hence the null target; params fits the IAdTapjoyParams
			// parameter because Params implements it.
			interstitials[INTERSTITIAL_TAPJOY] = (IInterstitialsService)method.invoke(null, params);
			if (interstitials[INTERSTITIAL_TAPJOY] != null) {
				// Stopping right after creation keeps every provider idle until Load selects it
				// and calls OnInterstitialStart.
				interstitials[INTERSTITIAL_TAPJOY].OnInterstitialStop();
				interstitials[INTERSTITIAL_TAPJOY].InterstitialSetListener(listener);
			}
		}
		catch(Exception e)
		{
			interstitials[INTERSTITIAL_TAPJOY] = null;
		    Log.e("AdSystem: Interstitials", "System could not find library or class for TapJoy provider");
		}

		try
		{
	        Class<?> classDefinition = Class.forName("com.obvovel.AdProviders.AdChartBoost");
	        Method method = classDefinition.getMethod("InitializeAdChartBoost", IAdChartboostParams.class, int.class);
	        interstitials[INTERSTITIAL_CHARTBOOST] = (IInterstitialsService)method.invoke(null, params, 1);
			if (interstitials[INTERSTITIAL_CHARTBOOST] != null) {
				interstitials[INTERSTITIAL_CHARTBOOST].OnInterstitialStop();
				interstitials[INTERSTITIAL_CHARTBOOST].InterstitialSetListener(listener);
			}
		}
		catch(Exception e)
		{
			interstitials[INTERSTITIAL_CHARTBOOST] = null;
			Log.e("AdSystem: Interstitials", "System could not find library or class for ChartBoost provider");
		}
	}
	
	// IModule
	
	@Override
	public void Refresh(JSONObject json) {
		// A missing key matches neither name and is handled like an unknown provider.
		String provider = json.optString("Feature");
		
		//Check which provider wants to show interstitial
		int newInterstitial = INTERSTITIALS_COUNT;
		// Matching ignores case, so "tapjoy" and "TapJoy" both select slot 0.
		if (provider.equalsIgnoreCase("TAPJOY")) {
			newInterstitial = INTERSTITIAL_TAPJOY;
		} else if (provider.equalsIgnoreCase("CHARTBOOST")) {
			newInterstitial = INTERSTITIAL_CHARTBOOST;
		}
		
		if (newInterstitial == INTERSTITIALS_COUNT)
		{
			//not from our provider
	      	Log.e("AdSystem: Interstitials", "System received request for interstitial from unknown provider: " + provider);
	      	// Load with the sentinel stops the current provider and clears the selection, so an
	      	// unknown name turns interstitials off until a known one arrives.
	      	Load(newInterstitial);
			return;
		}

		// A known but unbuilt provider is ignored, and the current selection stays active.
		if (interstitials[newInterstitial] == null)
		{
			//not initialized
	      	Log.e("AdSystem: Interstitials", "System received request for Interstitials from provider: " + provider+", but there is no instance of this provider");
	      	return;
		}
		
		// Repeating the current name does not reload, so an ad that is loading or loaded is kept.
		if (newInterstitial == currentInterstitial) {
			//no need to change provider
			return;
		}
		
		Load(newInterstitial);
	}

	@Override
	public HashMap<String, HashMap<String, String>> GetParameters() {
		// Names are looked up by slot number, so their order must follow the INTERSTITIAL_*
		// constants.
		String[] providersNames = {
			"Tapjoy", 			// 0 - INTERSTITIAL_TAPJOY 
			"Chartboost",  		// 1 - INTERSTITIAL_CHARTBOOST 
		};
		HashMap<String, HashMap<String, String>> parameters = new HashMap<String, HashMap<String, String>>();

		//read successfully initialized interstitials and pass parameters
		for (int i = 0; i < INTERSTITIALS_COUNT; i++) {
			// Unbuilt providers are left out instead of being mapped to null, so an empty result
			// means no provider was built.
			if (interstitials[i] != null) {
				HashMap<String, String> currentProviderParams = interstitials[i].GetParameters();
				parameters.put(providersNames[i], currentProviderParams);
			}
		}
		return parameters;
	}

	@Override
	public void Release() {
		// Unregisters first, then tears down the providers.
		communicator.SetInterstitials(null);

		// Every built provider gets OnInterstitialDestroy, and both destroy calls run before any
		// Release.
		if (interstitials[INTERSTITIAL_CHARTBOOST] != null) interstitials[INTERSTITIAL_CHARTBOOST].OnInterstitialDestroy();
		if (interstitials[INTERSTITIAL_TAPJOY] != null) interstitials[INTERSTITIAL_TAPJOY].OnInterstitialDestroy();
		
		for (int i = 0; i < INTERSTITIALS_COUNT; i++) {
			if (interstitials[i] != null) {
				interstitials[i].Release();
				// Clearing the slots makes a repeated Release skip the providers.
				interstitials[i] = null;
			}
		}
	}
	

	// Own methods
	public boolean Show() {
		boolean status = false;
		
		// The flag says the last load finished, and the index check excludes the sentinel; both
		// must hold before the slot is used.
		if (interstitialLoaded && currentInterstitial < INTERSTITIALS_COUNT) {
			interstitials[currentInterstitial].InterstitialShow();
			// Asks the same provider for the next ad through Load's same-provider branch, which
			// clears interstitialLoaded, so a second Show returns false until that load completes.
			Load(currentInterstitial);
			status = true;
		}
		return status;
	}

	// Own interfaces
	public static interface IInterstitials {
		public void OnInterstitialsLoadStarted(int provider);
		public void OnInterstitialsLoadCompleted(int provider);
		public void OnInterstitialsLoadFailed(int provider);
		public void OnInterstitialsShow(int provider);
		public void OnInterstitialsHide(int provider);
	}
	
	public static interface IInterstitialsService {
		public void InterstitialSetListener(IInterstitialsListener listener);
		public HashMap<String, String> GetParameters();
		public void OnInterstitialStart();
		public void OnInterstitialStop();
		public void OnInterstitialDestroy();
		public void InterstitialLoad();
		public void InterstitialShow();
		public void Release();
	}

	public static interface IInterstitialsListener {
		public void OnInterstitialLoadStarted(int provider);
		public void OnInterstitialLoadCompleted(int provider);
		public void OnInterstitialLoadFailed(int provider);
		public void OnInterstitialShow(int provider);
		public void OnInterstitialHide(int provider);
	}
	
	//Own classes
	
	public static class Params implements IAdTapjoyParams, IAdChartboostParams {
		public String tapjoyAppID = null;
		public String tapjoyAppSecretKey = null;
		public String chartboostID = null;
		public String chartboostSignature = null;
		@Override
		public String GetTapjoyAppID() {
			return tapjoyAppID;
		}
		@Override
		public String GetTapjoyAppSecretKey() {
			return tapjoyAppSecretKey;
		}
		@Override
		public String GetChartboostID() {
			return chartboostID;
		}
		@Override
		public String GetChartboostSignature() {
			return chartboostSignature;
		}
	}

	/**
	 * Switches the active provider or reloads it; for example, with slot 0 current, Load(0) only
	 * calls InterstitialLoad on slot 0, Load(1) stops slot 0 and then starts and loads slot 1, and
	 * Load(INTERSTITIALS_COUNT) stops slot 0 and starts nothing.
	 */
	private void Load(int provider) {
		interstitialLoaded = false;
		if (currentInterstitial != INTERSTITIALS_COUNT && currentInterstitial == provider) {
			//same provider, just load again
			interstitials[currentInterstitial].InterstitialLoad();
		} else {
			if (currentInterstitial != INTERSTITIALS_COUNT && interstitials[currentInterstitial] != null) {
				interstitials[currentInterstitial].OnInterstitialStop();
			}
			
			currentInterstitial = provider;
			
			// The index is recorded even when nothing is started, which is how the sentinel clears
			// the selection.
			if (currentInterstitial < INTERSTITIALS_COUNT && interstitials[currentInterstitial] != null) {
				interstitials[currentInterstitial].OnInterstitialStart();
				interstitials[currentInterstitial].InterstitialLoad();
			}
		}
	}
}
