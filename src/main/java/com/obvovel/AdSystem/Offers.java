/*
 * Turns each JSON refresh into offer events for the app: the current offer, its expiry and the
 * next scheduled offer. It registers with the Communicator on construction and unregisters on
 * Release. lastOfferType remembers the previous OfferID, so an expiry is reported only once, when
 * the id drops to zero.
 */
package com.obvovel.AdSystem;

import java.util.HashMap;

import org.json.JSONObject;

public class Offers implements Communicator.ICommunicatorModule {
	public static final int OFFER_HALf_OF_GAME_COST = 1;
	public static final int OFFER_RESERVED = 2;
	public static final int OFFER_BUY_FOR_HALF_PRICE = 3;
	public static final int OFFER_SPECIAL_GAME = 4;
	public static final int OFFER_AMAZON_FULL_GAME_SALE = 5;
	public static final int OFFER_AMAZON_POINTS_FOR_FREE = 6;
	public static final int OFFER_AMAZON_CE_UPGRADE_FOR_FREE = 7;

	private final Communicator communicator;
	private final IOffers iOffers;
	
	/**
	 * Holds the OfferID from the previous Refresh; 0 means no offer.
	 */
	private int lastOfferType = 0;
	
	public Offers(Communicator _communicator, IOffers _iOffers) {
		communicator = _communicator;
		iOffers = _iOffers;
		
		communicator.SetOffers(this);
	}
	
	// IModule
	@Override
	public void Release() {
		communicator.SetOffers(null);
	}

	@Override
	public void Refresh(JSONObject json) {
		// optInt gives 0 for missing or non-numeric keys, so an absent OfferID counts as no offer.
		int offerUID = json.optInt("OfferUID");
		int offerNum = json.optInt("OfferID");
		int offerTime = json.optInt("OfferTime");
		int nextOfferNum = json.optInt("NextOfferID");
		int nextOfferTime = json.optInt("NextOfferTime");

		if (offerNum != 0) {
			iOffers.OnOffersUpdate(offerUID, offerNum, offerTime, json.optString("OfferData"));
		} else if (lastOfferType != 0) {
			iOffers.OnOffersExpired();
		}

		if (nextOfferNum != 0) {
			iOffers.OnOffersUpdateNext(nextOfferNum, nextOfferTime);
		}
		
		lastOfferType = offerNum;
	}

	@Override
	public HashMap<String, HashMap<String, String>> GetParameters() {
		// Returns null rather than an empty map, so callers must allow for null.
		return null;
	}
	
	// Own interfaces
	public static interface IOffers {
		public void Release();
		public void OnOffersUpdate(int offerUID, int offerType, int offerTime, String offerData);
		public void OnOffersUpdateNext(int newOfferType, int newOfferTime);
		public void OnOffersExpired();
	}
}
