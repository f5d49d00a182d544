package com.obvovel.AdSystem.ProvidersParams;

/**
 * Supplies the Millennial application id to the ad system.
 */
public interface IAdMillennialParams
{
	/**
	 *
	 * @return Millennial application id.
	 */
	public String GetMillennialAppId();
}
