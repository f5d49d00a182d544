/*
 * Lets an ad service show a full-screen interstitial.
 */
package com.obvovel.AdSystem;

public interface AdInterstitial
{	
	public void ShowInterstitial();
}
