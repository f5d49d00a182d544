// Stand-in for Google Mobile Ads' AdSize (not served by Maven Central): only the size AdMob uses, as a height in dp.
package com.google.android.gms.ads;

public class AdSize {
	/**
	 * Fixed at 50 dp here; Google's smart banner height changes with the screen height.
	 */
	public static final AdSize SMART_BANNER = new AdSize(50);

	final int heightDp;

	private AdSize(int heightDp) {
		this.heightDp = heightDp;
	}
}
