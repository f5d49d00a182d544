// Stand-in for the Millennial Media SDK's MMSDK (not served by Maven Central): initialize only logs.
package com.millennialmedia.android;

import android.content.Context;
import android.util.Log;

public class MMSDK {
	public static void initialize(Context context) {
		Log.d("MMSDK", "initialize");
	}

	// The view id AdMillennial gives its banner.
	public static int getDefaultAdId() {
		return 1;
	}
}
