// Stand-in for Google Mobile Ads' AdListener (not served by Maven Central): the callbacks AdMob overrides.
package com.google.android.gms.ads;

/**
 * An interface here; the SDK's is an abstract class.
 */
public interface AdListener {
	void onAdLoaded();
	void onAdFailedToLoad(int errorCode);
	void onAdOpened();
	void onAdClosed();
	void onAdLeftApplication();
}
