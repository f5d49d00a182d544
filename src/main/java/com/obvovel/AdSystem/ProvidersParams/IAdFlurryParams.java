/*
 * Exposes a single getter that returns an API key as a string.
 */
package com.obvovel.AdSystem.ProvidersParams;

public interface IAdFlurryParams
{
	public String GetFlurryApiKey();
}
