/*
 * Callbacks to the app: earned points per service, ad screen shown or dismissed, and whether an
 * interstitial may be shown now.
 */
package com.obvovel.AdSystem;

public interface AdSystemListener {

    void AdSystemPoints(ADSERVICES adname, int points);

    void onShowAdScreen();

    void onDismissAdScreen();

    boolean canShowInterstitial();
}
