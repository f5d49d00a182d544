package com.obvovel.AdSystem;

/**
 * Names of the ad services a banner, offer wall or points callback comes from.
 */
public enum ADSERVICES {
	/**
	 * Reordering these changes each ordinal; renaming one changes its name() and what valueOf
	 * accepts.
	 */
	FLURRY, INMOBI, MADVERTISE, MOJIVA, MATOMY, SPONSORPAY, TAPJOY
}
