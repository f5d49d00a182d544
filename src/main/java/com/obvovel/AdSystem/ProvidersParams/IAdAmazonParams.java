/*
 * Exposes a single getter that returns an application key as a string.
 */
package com.obvovel.AdSystem.ProvidersParams;

public interface IAdAmazonParams
{
	public String GetAmazonAppKey();
}
