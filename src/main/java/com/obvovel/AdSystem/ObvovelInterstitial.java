/*
 * Wraps one interstitial provider, built by reflection, that offers both a standard and a custom
 * interstitial. It forwards show, hide and refresh requests to that provider and passes the
 * provider's events back to the app. The constructor gets the service from AdObvovel's static
 * factory, handing it the logging listener, and then registers with the Communicator.
 * GetParameters reports the provider's parameters under one key. Language updates reach the
 * provider through reflective calls on methods that IObvovelInterstitialService does not declare.
 */
package com.obvovel.AdSystem;

import android.util.Log;

import com.obvovel.AdSystem.ProvidersParams.IAdObvovelParams;

import java.lang.reflect.Method;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Wraps the AdObvovel provider, loaded by reflection; when it is absent, service stays null
 * and every call turns into a no-op or a false result.
 */
public class ObvovelInterstitial implements Communicator.ICommunicatorModule {

	private Communicator communicator = null;
	private IObvovelInterstitialService service = null;
	private IObvovelInterstitial iObvovelInterstitial = null;
	/**
	 * Public codes for the button and error arguments of the listener callbacks; in each set, -1
	 * means none.
	 */
	public static final int BUTTON_INSTALL = 0;
	public static final int BUTTON_CLOSE = 1;
	public static final int BUTTON_LINK = 2;
	public static final int BUTTON_NONE = -1;
	public static final int ERROR_NONE = -1;
	public static final int ERROR_NO_INTERNET_CONNECTION = 0;
	/**
	 * Every provider callback is logged and passed on to the app's IObvovelInterstitial; the
	 * app side must be set before the provider fires any event.
	 */
	private IObvovelInterstitialListener listener = new IObvovelInterstitialListener() {

		@Override
		public void OnObvovelInterstitialShow() {
			Log.d("AdSystem: ObvovelInterstitial", "OnObvovelInterstitialShow");
			iObvovelInterstitial.OnObvovelInterstitialShow();
		}
		
		@Override
		public void OnObvovelInterstitialClose(int button) {
			Log.d("AdSystem: ObvovelInterstitial", "OnObvovelInterstitialClose(" + button + ")");
			iObvovelInterstitial.OnObvovelInterstitialClose(button);
		}

		@Override
		public void OnObvovelInterstitialButtonWithError(int button, int error) {
			Log.d("AdSystem: ObvovelInterstitial", "OnObvovelInterstitialButtonWithError(" + button + ", " + error + ")");
			iObvovelInterstitial.OnObvovelInterstitialButtonWithError(button, error);
		}

		@Override
		public void OnObvovelInterstitialReloaded() {
			Log.d("AdSystem: ObvovelInterstitial", "OnObvovelInterstitialLoaded");
			iObvovelInterstitial.OnObvovelInterstitialReloaded();
		}

		@Override
		public void OnObvovelInterstitialRemoved() {
			Log.d("AdSystem: ObvovelInterstitial", "OnObvovelInterstitialRemoved");
			iObvovelInterstitial.OnObvovelInterstitialRemoved();
		}

		@Override
		public void OnObvovelInterstitialCustomShow() {
			Log.d("AdSystem: ObvovelInterstitial", "OnObvovelInterstitialCustomShow");
			iObvovelInterstitial.OnObvovelInterstitialCustomShow();
		}

		@Override
		public void OnObvovelInterstitialCustomClose(int button) {
			Log.d("AdSystem: ObvovelInterstitial", "OnObvovelInterstitialCustomClose(" + button + ")");
			iObvovelInterstitial.OnObvovelInterstitialCustomClose(button);
		}

		@Override
		public void OnObvovelInterstitialCustomButtonWithError(int button, int error) {
			Log.d("AdSystem: ObvovelInterstitial", "OnObvovelInterstitialCustomButtonWithError(" + button + ", " + error + ")");
			iObvovelInterstitial.OnObvovelInterstitialCustomButtonWithError(button, error);
		}

		@Override
		public void OnObvovelInterstitialCustomReloaded() {
			Log.d("AdSystem: ObvovelInterstitial", "OnObvovelInterstitialCustomReloaded");
			iObvovelInterstitial.OnObvovelInterstitialCustomReloaded();
		}

		@Override
		public void OnObvovelInterstitialCustomRemoved() {
			Log.d("AdSystem: ObvovelInterstitial", "OnObvovelInterstitialCustomRemoved");
			iObvovelInterstitial.OnObvovelInterstitialCustomRemoved();
		}
	};
	
	/**
	 * params reaches the factory through its IAdObvovelParams parameter; registration with the
	 * communicator happens only after the provider has been built or has failed.
	 */
	public ObvovelInterstitial(Communicator _communicator, IObvovelInterstitial _iObvovelInterstitial, Params params) { 
		try
		{
	        Class<?> classDefinition = Class.forName("com.obvovel.AdProviders.AdObvovel");
	        Method method = classDefinition.getMethod("InitializeAdObvovel", IObvovelInterstitialListener.class, IAdObvovelParams.class);
            // The listener is handed over during initialization, so the provider can call back
            // before communicator and iObvovelInterstitial are assigned below; a callback
            // arriving then would hit a null iObvovelInterstitial.
            service = (IObvovelInterstitialService)method.invoke(null, listener, params);
		}
		catch(Exception e)
		{
			// Any failure, including an exception thrown by the factory, lands here; the module
			// still registers below and stays usable with no provider.
			Log.e("AdSystem: ObvovelInterstitial", "System could not find library or class for Obvovel provider");
			service = null;
		}
		
		
		communicator = _communicator;
		iObvovelInterstitial = _iObvovelInterstitial;
		communicator.SetObvovelInterstitial(this);
	}

	/**
	 * Returns the provider's status, or false when no provider was built.
	 */
	public boolean Show() {
		boolean status = false;
		
		if (service != null) {
			status = service.ObvovelInterstitialShow();
		}
		
		return status;
	}

	public void Hide() {
		if (service != null) service.ObvovelInterstitialHide();
	}

	/**
	 * Works like Show but for the custom interstitial, whose events arrive through the Custom*
	 * callbacks.
	 */
	public boolean ShowCustom() {
		boolean status = false;
		
		if (service != null) {
			status = service.ObvovelInterstitialCustomShow();
		}
		
		return status;
	}

	public void HideCustom() {
		if (service != null) service.ObvovelInterstitialCustomHide();
	}

	//IModule
	@Override
	public void Release() {
		// Unregisters, then releases the app-side receiver; the null check makes a second call
		// skip that release.
		communicator.SetObvovelInterstitial(null);
		if (iObvovelInterstitial != null) {
			iObvovelInterstitial.Release();
			iObvovelInterstitial = null;
		}
	}

	@Override
	public void Refresh(JSONObject json) {
		// The JSON reaches the provider unchanged, and this module reads no keys from it.
		if (service != null) service.ObvovelInterstitialRefresh(json);
	}

	@Override
	public HashMap<String, HashMap<String, String>> GetParameters() {
		// Holds one entry under "Obvovel" when the provider exists; otherwise it is returned
		// empty, never null.
		HashMap<String, HashMap<String, String>> parameters = new HashMap<String, HashMap<String, String>>();
		if (service != null) {
			HashMap<String, String> currentProviderParams = service.GetParameters();
			parameters.put("Obvovel", currentProviderParams);
		}
		
		return parameters;
	}

	/**
	 * These setters go through reflection on AdObvovel because they are not part of
	 * IObvovelInterstitialService; a failure is only logged.
	 */
	public void SetLanguageChangedFlag(boolean languageChangedFlag) {
		if (service != null)
		{
			try
			{
		        // The lookup repeats on every call; invoking on service assumes it is an
		        // AdObvovel instance.
		        Class<?> classDefinition = Class.forName("com.obvovel.AdProviders.AdObvovel");
		        Method method = classDefinition.getMethod("SetLanguageChangedFlag", boolean.class);
		        method.invoke(service, languageChangedFlag);
			}
			catch(Exception e)
			{
				Log.e("AdSystem: ObvovelInterstitial", "System could not inform ObvovelInterstitials about new language");
			}
		}
	}

	/**
	 * Uses the same reflective pattern as SetLanguageChangedFlag and passes the language string on
	 * as given.
	 */
	public void SetLanguage(String language) {
		if (service != null)
		{
			try
			{
		        Class<?> classDefinition = Class.forName("com.obvovel.AdProviders.AdObvovel");
		        Method method = classDefinition.getMethod("SetLanguage", String.class);
		        method.invoke(service, language);
			}
			catch(Exception e)
			{
				Log.e("AdSystem: ObvovelInterstitial", "System could not inform ObvovelInterstitials about new language");
			}
		}
	}
	
	// INTERFACE IObvovelInterstitialService
	public static interface IObvovelInterstitialService {
		public HashMap<String, String> GetParameters();
		public void ObvovelInterstitialRefresh(JSONObject data);
		public boolean ObvovelInterstitialShow();
		public void ObvovelInterstitialHide();
		public boolean ObvovelInterstitialCustomShow();
		public void ObvovelInterstitialCustomHide();
	}

	// INTERFACE IObvovelInterstitial
	public static interface IObvovelInterstitial {
		public void OnObvovelInterstitialShow();
		public void OnObvovelInterstitialClose(int button);
		public void OnObvovelInterstitialButtonWithError(int buttonType, int error);
		public void OnObvovelInterstitialReloaded();
		public void OnObvovelInterstitialRemoved();
		public void OnObvovelInterstitialCustomShow();
		public void OnObvovelInterstitialCustomClose(int button);
		public void OnObvovelInterstitialCustomButtonWithError(int buttonType, int error);
		public void OnObvovelInterstitialCustomReloaded();
		public void OnObvovelInterstitialCustomRemoved();
		public void Release();
	}

	/**
	 * Handed to the provider at construction; each method has a counterpart of the same name in
	 * IObvovelInterstitial.
	 */
	public static interface IObvovelInterstitialListener {
		public void OnObvovelInterstitialShow();
		public void OnObvovelInterstitialClose(int button);
		public void OnObvovelInterstitialButtonWithError(int buttonType, int error);
		public void OnObvovelInterstitialReloaded();
		public void OnObvovelInterstitialRemoved();
		public void OnObvovelInterstitialCustomShow();
		public void OnObvovelInterstitialCustomClose(int button);
		public void OnObvovelInterstitialCustomButtonWithError(int buttonType, int error);
		public void OnObvovelInterstitialCustomReloaded();
		public void OnObvovelInterstitialCustomRemoved();
	}

	//Own classes
	public static class Params implements IAdObvovelParams {
		public String appLanguages;
		public Params() { appLanguages = ""; }
		@Override
		public String GetAppLanguages() {
			return appLanguages;
		}
	}
}
