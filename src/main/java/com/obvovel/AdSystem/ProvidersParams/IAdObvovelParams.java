/*
 * Exposes a single getter that returns the app's languages as one string.
 */
package com.obvovel.AdSystem.ProvidersParams;

public interface IAdObvovelParams
{
	public String GetAppLanguages();
}
