package com.obvovel.AdSystem.ProvidersParams;

/**
 * Supplies the InMobi application id to the ad system.
 */
public interface IAdInmobiParams
{
	/**
	 *
	 * @return InMobi application id.
	 */
	public String GetInmobiAppId();
}
