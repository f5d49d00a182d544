/*
 * Exposes two getters: one returns an ID string and the other a signature string.
 */
package com.obvovel.AdSystem.ProvidersParams;

public interface IAdChartboostParams
{
	public String GetChartboostID();

	public String GetChartboostSignature();
}
