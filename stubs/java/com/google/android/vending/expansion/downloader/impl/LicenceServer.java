// Stands in for the Play licence server (no network here): it refuses every check, so no expansion file addresses are ever given.
package com.google.android.vending.expansion.downloader.impl;

import android.util.Log;

final class LicenceServer {
	// Answers a licence check for the package: always refused
	static boolean allows(String packageName, String publicKey, byte[] salt) {
		Log.i("LVLDL", "Licence check for " + packageName + ": not licensed");
		return false;
	}
}
