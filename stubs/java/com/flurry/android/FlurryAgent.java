// Stand-in for the Flurry SDK's FlurryAgent (not served by Maven Central): records sessions and events in memory.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class FlurryAgent {
	private static int activeSessions = 0;
	private static final List<String> events = new ArrayList<String>();

	public static synchronized void onStartSession(Context context, String apiKey) {
		activeSessions++;
		Log.d("FlurryAgent", "onStartSession " + apiKey + ", active " + activeSessions);
	}

	public static synchronized void onEndSession(Context context) {
		if (activeSessions > 0)
			activeSessions--;
		Log.d("FlurryAgent", "onEndSession, active " + activeSessions);
	}

	public static synchronized void logEvent(String eventName) {
		// Kept in memory only; Flurry sends events to its servers.
		events.add(eventName);
		Log.d("FlurryAgent", "logEvent " + eventName);
	}

	// For tests: sessions started and not yet ended, and the event names logged so far.
	public static synchronized int getActiveSessions() {
		return activeSessions;
	}

	public static synchronized List<String> getLoggedEvents() {
		return new ArrayList<String>(events);
	}
}
