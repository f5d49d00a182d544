package com.obvovel.AdSystem;

/**
 * Keys for per-network configuration values, read through adSystem.getConfigKey; OBVOVEL_APPID
 * also names the Flurry offerwall ad space and cookie.
 */
public enum AdConfigKey 
{	
	OBVOVEL_APPID,
	
	// SponsorPay keys
	SPONSORPAY_ADVERTIZER,
	SPONSORPAY_APPID,    	
	SPONSORPAY_TOKEN,	   
	
	// Tapjoy keys
	TAPJOY_APPID,       
	TAPJOY_SECRETKEY,   
	TAPJOY_APPID_CHINA,       
	TAPJOY_SECRETKEY_CHINA,   
	TAPJOY_APPID_AMAZON,       
	TAPJOY_SECRETKEY_AMAZON,
	
	// Millenial Media keys 
	MILLENNIAL_APPID,
	MILLENNIAL_APPID_AMAZON,

	// Inmobi
	INMOBI_APPID,
		
	// Lead Bolt keys
	LEADBOLT_APPID,
	
	// Matomy keys
	MATOMY_SITE,
	MATOMY_ZONE, 	
	
	// Mojiva
	MOJIVA_SITE,	
	MOJIVA_ZONE,	
	
	// Flurry
	FLURRY_APPID,
	FLURRY_CURRENCYRATE_FREE,
	FLURRY_CURRENCYRATE_PAID,
	
	// Chartboost specific
	CHARTBOOST_APPID,
	CHARTBOOST_SIGNATURE,	
}
