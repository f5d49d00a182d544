/*
 * Exposes a single getter that returns an ad unit id as a string.
 */
package com.obvovel.AdSystem.ProvidersParams;

public interface IAdMobParams
{
	public String GetAdMobAdUnitId();
}
