/*
 * Exposes two getters: one returns an app ID string and the other a secret key string.
 */
package com.obvovel.AdSystem.ProvidersParams;

public interface IAdTapjoyParams
{
	public String GetTapjoyAppID();

	public String GetTapjoyAppSecretKey();
}
