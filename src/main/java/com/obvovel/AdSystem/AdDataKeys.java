/*
 * Names the stored ad settings; each name is a preferences key.
 */
package com.obvovel.AdSystem;

public enum AdDataKeys 
{	
	REFRESH,
	
	BANNER,
	OFFERWALL,
	FEATURE,
	REGION,
	
	STAMP,
	TEST_MODE,
	
	OFFER_ID,
	OFFER_TIME_LEFT,
	OFFER_TIME_SAVE
}
