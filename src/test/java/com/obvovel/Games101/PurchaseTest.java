/*
 * Tests Google Play billing through InAppBillingStandIn bound as IInAppBillingService. Owned items
 * are restored and consumed when the game starts. Menu purchases go through an intent sender flow
 * and are credited on the next frame. processPurchase credits only a known SKU in purchased state.
 * unpaid() clears the store, the offer and the bonus after each test, because they are statics.
 */
package com.obvovel.Games101;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.InAppBillingStandIn;
import com.obvovel.stubs.GameHost;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentSenderRequest;

// The game starts once per process (the ad system keeps its views), so each test here brings up Hundred at most once
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest
{
	@After
	public void unpaid()
	{
		InAppBillingStandIn.reset();
		HundredRenderer.OfferID = -1;
		HundredRenderer.bonus_points = 0;
	}

	static IInAppBillingService store()
	{
		// Binds afresh on each call, yet a purchase made through one binding shows up in the next.
		return IInAppBillingService.Stub.asInterface(Robolectric.setupService(InAppBillingStandIn.class).onBind(null));
	}

	static List<String> owned() throws Exception
	{
		// Billing API version 3, type "inapp", and no continuation token.
		return store().getPurchases(3, "com.obvovel.Games101HD", "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST");
	}

	static int points()
	{
		return HundredRenderer.nativeGetTotalPoints();
	}

	// The menu's buy tier 1 button; its message goes out on the frame after the touch
	static void buyTier1(GameHost host) throws Exception
	{
		host.tap(340, 700);
		host.frames(2);
	}

	@Test
	public void googlePlayRestoresOwnedItemsThenSellsFromTheMenu() throws Exception
	{
		InAppBillingStandIn.setSelling(true);
		// Bought before the game starts. On start it is restored for 1000000 points and consumed,
		// leaving nothing owned.
		store().getBuyIntent(3, "com.obvovel.Games101HD", "101hd_tier2a", "inapp", "");
		InAppBillingStandIn.setSelling(false);
		int before = points();
		GameHost host = GameHost.playing();
		assertEquals(before + 1000000, points());
		assertTrue(owned().isEmpty());

		before = points();
		buyTier1(host);
		// While selling is off, no purchase flow starts and nothing is credited.
		assertNull(shadowOf(host.activity).getLastIntentSenderRequest());
		assertEquals(before, points());

		InAppBillingStandIn.setSelling(true);
		for (int tier1 : new int[] { 250000, 500000 })
		{
			buyTier1(host);
			IntentSenderRequest flow = shadowOf(host.activity).getLastIntentSenderRequest();
			// The game's request code for its purchase flow.
			assertEquals(1001, flow.requestCode);
			host.activity.onActivityResult(flow.requestCode, Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA", InAppBillingStandIn.lastPurchaseData()));
			// The item is consumed as soon as the result arrives, but its points come only on the
			// next frame.
			assertTrue(owned().isEmpty());
			assertEquals(before, points());
			host.frames(1);
			assertEquals(before + tier1, points());
			before = points();
			HundredRenderer.OfferID = 3;	// the offer table for the second round
		}
		host.close();
	}

	@Test
	public void onlyAKnownSkuInPurchasedStateIsCreditedAndConsumed() throws Exception
	{
		// Built but never created: only processPurchase and the service it uses are exercised.
		Hundred hundred = Robolectric.buildActivity(Hundred.class).get();
		hundred.mService = store();
		InAppBillingStandIn.setSelling(true);
		HundredRenderer.OfferID = 3;
		store().getBuyIntent(3, "com.obvovel.Games101HD", "101hd_tier1_offer", "inapp", "");
		String offer = InAppBillingStandIn.lastPurchaseData();
		HundredRenderer.OfferID = -1;	// the offer is over: its SKU is not in the normal table
		// Neither the offer SKU outside its table nor a purchaseState of 1 is credited or
		// consumed.
		hundred.processPurchase(offer);
		HundredRenderer.OfferID = 3;
		hundred.processPurchase(offer.replace("\"purchaseState\":0", "\"purchaseState\":1"));
		assertEquals(0, HundredRenderer.bonus_points);
		assertEquals(1, owned().size());
		// Inside the offer table and in purchased state, it is credited 500000 and consumed.
		hundred.processPurchase(offer);
		assertEquals(500000, HundredRenderer.bonus_points);
		assertTrue(owned().isEmpty());
	}
}
