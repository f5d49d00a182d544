/*
 * Exposes a single getter that returns an ID as a string.
 */
package com.obvovel.AdSystem.ProvidersParams;

public interface IAdSponsorpayParams
{
	public String GetSponsorpayID();
}
