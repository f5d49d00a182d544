/*
 * Tracks which of two offer-wall providers a JSON "Offerwall" value selects, opens that provider's
 * wall on request, and passes awarded points to the app. The constructor registers with the
 * Communicator and builds the providers by reflection. It tries the second provider only when a
 * sponsorpayID is set. No start or stop happens on a switch: Refresh records the index and asks
 * the selected provider to refresh, and Show opens its wall. OFFERWALLS_COUNT also serves as the
 * no-selection index.
 */
package com.obvovel.AdSystem;

import android.util.Log;

import com.obvovel.AdSystem.ProvidersParams.IAdSponsorpayParams;
import com.obvovel.AdSystem.ProvidersParams.IAdTapjoyParams;

import java.lang.reflect.Method;
import java.util.HashMap;

import org.json.JSONObject;

public class OfferWalls implements Communicator.ICommunicatorModule {
	/**
	 * Starts at the sentinel, so Show returns false until a Refresh selects a built provider.
	 */
	private int currentOfferWall = OFFERWALLS_COUNT;
	public static final int OFFERWALLS_COUNT = 2;
	public static final int OFFERWALLS_TAPJOY = 0;
	public static final int OFFERWALLS_SPONSORPAY = 1;

	private IOfferWallsService[] offerWalls = new IOfferWallsService[OFFERWALLS_COUNT];
	/**
	 * Shared by both providers; the provider id and point count reach the app unchanged.
	 */
	private IOfferWallsListener listener = new IOfferWallsListener() {
		@Override
		public void OnOfferWallPointsReceived(int providerId, int numPoints) {
			iOfferWalls.OnOfferWallsPointsReceived(providerId, numPoints);
		}
	};

	private final Communicator communicator;
	private final IOfferWalls iOfferWalls;

	public static class Params implements IAdTapjoyParams, IAdSponsorpayParams {
		public String tapjoyAppID = null;
		public String tapjoyAppSecretKey = null;
		public String sponsorpayID = null;

		@Override
		public String GetTapjoyAppID() {
			return tapjoyAppID;
		}

		@Override
		public String GetTapjoyAppSecretKey() {
			return tapjoyAppSecretKey;
		}

		@Override
		public String GetSponsorpayID() {
			return sponsorpayID;
		}
	}

	public OfferWalls(Communicator _communicator, IOfferWalls _iOfferWalls, Params params) {
		communicator = _communicator;
		iOfferWalls = _iOfferWalls;

		communicator.SetOfferWalls(this);

		try {
			Class<?> classDefinition = Class.forName("com.obvovel.AdProviders.AdTapJoy");
			Method method = classDefinition.getMethod("InitializeAdTapJoy", IAdTapjoyParams.class);
			offerWalls[OFFERWALLS_TAPJOY] = (IOfferWallsService) method.invoke(null, params);
			if (offerWalls[OFFERWALLS_TAPJOY] != null) {
				offerWalls[OFFERWALLS_TAPJOY].OfferWallsSetListener(listener);
			}
		} catch (Exception e) {
			offerWalls[OFFERWALLS_TAPJOY] = null;
			Log.e("AdSystem: OfferWalls", "System could not find library or class for TapJoy provider");
		}

		try {
			// Without an ID the slot stays null and no reflection is tried, so nothing is logged
			// for it.
			if (params.sponsorpayID != null) {
				Class<?> classDefinition = Class.forName("com.obvovel.AdProviders.AdSponsorPay");
				Method method = classDefinition.getMethod("InitializeAdSponsorPay", IAdSponsorpayParams.class);
				offerWalls[OFFERWALLS_SPONSORPAY] = (IOfferWallsService) method.invoke(null, params);
				if (offerWalls[OFFERWALLS_SPONSORPAY] != null) {
					offerWalls[OFFERWALLS_SPONSORPAY].OfferWallsSetListener(listener);
				}
			} else {
				offerWalls[OFFERWALLS_SPONSORPAY] = null;
			}
		} catch (Exception e) {
			offerWalls[OFFERWALLS_SPONSORPAY] = null;
			Log.e("AdSystem: OfferWalls", "System could not find library or class for SponsorPay provider");
		}
	}

	// IModule

	@Override
	public void Refresh(JSONObject json) {
		// A missing key matches neither name and is treated as an unknown provider.
		String provider = json.optString("Offerwall");

		// Check which provider wants to show offerwall
		int newOfferWall = OFFERWALLS_COUNT;
		if (provider.equalsIgnoreCase("TAPJOY")) {
			newOfferWall = OFFERWALLS_TAPJOY;
		} else if (provider.equalsIgnoreCase("SPONSORPAY")) {
			newOfferWall = OFFERWALLS_SPONSORPAY;
		}

		if (newOfferWall == OFFERWALLS_COUNT) {
			// not from our provider
			Log.e("AdSystem: OfferWalls", "System received request for OfferWalls from unknown provider: " + provider);
			// An unknown name clears the selection, so Show returns false until a known provider
			// is named again.
			currentOfferWall = newOfferWall;
		} else if (offerWalls[newOfferWall] == null) {
			// not initialized
			Log.e("AdSystem: OfferWalls", "System received request for OfferWalls from provider: " + provider + ", but there is no instance of this provider");
		} else if (newOfferWall != currentOfferWall) {
			// switch to the new provider
			currentOfferWall = newOfferWall;
		}

		// The selected provider is refreshed after every known name, even a repeat; for example,
		// with slot 0 current and a name for unbuilt slot 1, newOfferWall is 1, currentOfferWall
		// stays 0, and slot 0 is refreshed.
		if (newOfferWall < OFFERWALLS_COUNT && currentOfferWall < OFFERWALLS_COUNT) {
			offerWalls[currentOfferWall].Refresh();
		}
	}

	@Override
	public HashMap<String, HashMap<String, String>> GetParameters() {
		// Keys in the result are taken from this array by slot index.
		String[] providersNames = {
				"Tapjoy",      // 0 - OFFERWALLS_TAPJOY
				"Chartboost",  // 1 - OFFERWALLS_SPONSORPAY
		};
		HashMap<String, HashMap<String, String>> parameters = new HashMap<String, HashMap<String, String>>();

		// read successfully initialized offerwalls and pass their parameters
		for (int i = 0; i < OFFERWALLS_COUNT; i++) {
			if (offerWalls[i] != null) {
				HashMap<String, String> currentProviderParams = offerWalls[i].GetParameters();
				parameters.put(providersNames[i], currentProviderParams);
			}
		}
		return parameters;
	}

	@Override
	public void Release() {
		communicator.SetOfferWalls(null);

		// Each built provider is released and its slot cleared; no separate destroy call is made
		// here.
		for (int i = 0; i < OFFERWALLS_COUNT; i++) {
			if (offerWalls[i] != null) {
				offerWalls[i].Release();
				offerWalls[i] = null;
			}
		}
	}

	// Own methods
	public boolean Show() {
		// Refresh only ever sets a non-null slot or the sentinel, so this check alone guards the
		// call below.
		boolean status = currentOfferWall < OFFERWALLS_COUNT;

		if (status) {
			offerWalls[currentOfferWall].OfferWallsShow();
		}

		return status;
	}

	// Own interfaces
	public static interface IOfferWalls {
		public void OnOfferWallsPointsReceived(int offerWallProvider, int numPoints);
	}

	public static interface IOfferWallsListener {
		public void OnOfferWallPointsReceived(int providerId, int numPoints);
	}

	/**
	 * Refresh takes no data; this module decides when to call it, on every Refresh that names a
	 * known provider.
	 */
	public static interface IOfferWallsService {
		public void OfferWallsSetListener(IOfferWallsListener _listener);
		public HashMap<String, String> GetParameters();
		public void OfferWallsShow();
		public void Refresh();
		public void Release();
	}
}
