// Stand-in for the InMobi SDK's InMobi (not served by Maven Central): initialize only logs the app id.
package com.inmobi.commons;

import android.app.Activity;
import android.util.Log;

public class InMobi {
	public static void initialize(Activity activity, String appId) {
		Log.d("InMobi", "initialize " + appId);
	}
}
