/*
 * Routes analytics calls to up to two event providers, each loaded by reflection in the
 * constructor and kept in a fixed slot of an array indexed by the EVENTS_* constants. If a
 * provider's class or initializer cannot be found, its slot stays null and every forwarding method
 * skips it, logging only when the communicator is in test mode. The constructor registers this
 * instance with the communicator after both slots are filled; Release unregisters it, then
 * releases and clears each loaded provider.
 */
package com.obvovel.AdSystem;

import android.util.Log;

import com.obvovel.AdSystem.ProvidersParams.IAdFlurryParams;

import java.lang.reflect.Method;
import java.util.HashMap;

import org.json.JSONObject;

public class Events implements Communicator.ICommunicatorModule {
	public static final int EVENTS_FLURRY = 0;
	public static final int EVENTS_OBVOVEL = 1;
	/**
	 * EVENTS_COUNT sizes the provider array and bounds every loop over it, so it must stay one
	 * past the highest slot index.
	 */
	public static final int EVENTS_COUNT = 2;

	public static class Params implements IAdFlurryParams {
		public String flurryApiKey = null;

		public String GetFlurryApiKey() {
			return this.flurryApiKey;
		}
	}

	public interface IEventsService {
		String GetStoreLocaleForObvovel();
		HashMap<Integer, Integer> GetEventsForObvovel();
		void ConsumeEventsForObvovel(HashMap<Integer, Integer> events);
		void SendEvent(String eventID);
		void SendEvent(int eventID, int eventCount);
		void SetStoreLocale(String storeLocale);
		HashMap<String, String> GetParameters();
		void Release();
	}

	private IEventsService[] events = new IEventsService[EVENTS_COUNT];
	private final Communicator communicator;

	public Events(Communicator communicator, Params config) {
		this.communicator = communicator;
		try {
			// The Flurry initializer is a static method that takes the config as its
			// IAdFlurryParams argument. A missing class or method, or a result that is not an
			// IEventsService, is caught below and leaves the slot null.
			Method m = Class.forName("com.obvovel.AdProviders.AdFlurry").getMethod("InitializeAdFlurry", IAdFlurryParams.class);
			events[EVENTS_FLURRY] = (IEventsService)m.invoke(null, config);
		} catch (Exception e) {
			events[EVENTS_FLURRY] = null;
			Log.e("AdSystem: Events", "System could not find library or class for Flurry provider");
		}

		try {
			Method m = Class.forName("com.obvovel.AdProviders.AdObvovel").getMethod("InitializeAdObvovel");
			events[EVENTS_OBVOVEL] = (IEventsService)m.invoke(null);
		} catch (Exception e) {
			Log.e("AdSystem: Events", "System could not find library or class for Obvovel provider");
			events[EVENTS_OBVOVEL] = null;
		}

		communicator.SetEvents(this);
	}

	public void Release() {
		communicator.SetEvents(null);
		for (int i = 0; i < EVENTS_COUNT; i++)
			if (events[i] != null) {
				events[i].Release();
				events[i] = null;
			}
	}

	/**
	 * Server JSON is ignored here because this module has nothing to refresh from it.
	 */
	public void Refresh(JSONObject json) {
	}

	public HashMap<String, HashMap<String, String>> GetParameters() {
		// Names are indexed in step with the EVENTS_* slots, so their order must match. Only
		// loaded providers get an entry, so an empty map is returned when neither provider loaded.
		String[] names = { "Flurry", "Obvovel" };
		HashMap<String, HashMap<String, String>> map = new HashMap<String, HashMap<String, String>>();
		for (int i = 0; i < EVENTS_COUNT; i++)
			if (events[i] != null)
				map.put(names[i], events[i].GetParameters());

		return map;
	}

	public void SendEventForFlurry(String eventID) {
		if (events[EVENTS_FLURRY] != null)
			events[EVENTS_FLURRY].SendEvent(eventID);
		else if (communicator.IsTestMode())
			Log.e("AdSystem: Events", "Could not send event to Flurry, provider does not exists.");
	}

	public void SendEventForObvovel(int eventID, int eventCount) {
		if (events[EVENTS_OBVOVEL] != null)
			events[EVENTS_OBVOVEL].SendEvent(eventID, eventCount);
		else if (communicator.IsTestMode())
			Log.e("AdSystem: Events", "Could not send event to Obvovel, provider does not exists.");
	}

	public void SetStoreLocale(String storeLocale) {
		if (events[EVENTS_OBVOVEL] != null)
			events[EVENTS_OBVOVEL].SetStoreLocale(storeLocale);
		else if (communicator.IsTestMode())
			Log.e("AdSystem: Events", "Could not set store locale, Obvovel provider does not exists.");
	}

	public String GetStoreLocaleForObvovel() {
		if (events[EVENTS_OBVOVEL] != null)
			return events[EVENTS_OBVOVEL].GetStoreLocaleForObvovel();
		else if (communicator.IsTestMode())
			Log.e("AdSystem: Events", "Could not get store locale for communicator, Obvovel provider does not exists.");

		// Null means the Obvovel provider is absent, whether or not test mode logged it, so
		// callers must check for it.
		return null;
	}

	public HashMap<Integer, Integer> GetEventsForObvovel() {
		if (events[EVENTS_OBVOVEL] != null)
			return events[EVENTS_OBVOVEL].GetEventsForObvovel();
		else if (communicator.IsTestMode())
			Log.e("AdSystem: Events", "Could not get events for communicator, Obvovel provider does not exists.");

		// As above, null signals a missing Obvovel provider rather than an empty event set.
		return null;
	}

	/**
	 * The parameter shadows the provider array, so the array is reached through this.events.
	 */
	public void ConsumeEventsForObvovel(HashMap<Integer, Integer> events) {
		if (this.events[EVENTS_OBVOVEL] != null)
			this.events[EVENTS_OBVOVEL].ConsumeEventsForObvovel(events);
		else if (communicator.IsTestMode())
			Log.e("AdSystem: Events", "Could not consume events, Obvovel provider does not exists.");
	}
}
