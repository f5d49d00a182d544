// Stand-in for Google Play's in-app billing service (the Play store app, not present off-device): sells nothing unless a test calls setSelling(true).
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.UUID;

public class InAppBillingStandIn extends Service {
	static final int RESULT_OK = 0;
	static final int RESULT_ITEM_UNAVAILABLE = 4;	// "requested product is not available for purchase"
	static final int RESULT_ITEM_NOT_OWNED = 8;

	private static boolean selling = false;
	private static final LinkedHashMap<String, String> owned = new LinkedHashMap<String, String>();	// purchase token -> purchase data
	private static String lastPurchaseData = null;

	// Test-only switch: make the store sell
	public static void setSelling(boolean sell) {
		selling = sell;
	}

	// Purchase data of the last sale, as the purchase flow's result carries it in INAPP_PURCHASE_DATA
	public static String lastPurchaseData() {
		return lastPurchaseData;
	}

	// Back to unpaid: not selling, nothing owned
	public static void reset() {
		selling = false;
		owned.clear();
		lastPurchaseData = null;
	}

	private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			Bundle b = new Bundle();
			if (!selling) {
				b.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
				return b;
			}
			// Owned at once, before any purchase flow runs and with no already-owned check, unlike
			// Play.
			String token = UUID.randomUUID().toString();
			String data = "{\"productId\":\"" + sku + "\",\"purchaseState\":0,\"purchaseToken\":\"" + token + "\"}";
			owned.put(token, data);
			lastPurchaseData = data;
			Intent flow = new Intent("com.android.vending.billing.PURCHASE").putExtra("INAPP_PURCHASE_DATA", data);
			b.putInt("RESPONSE_CODE", RESULT_OK);
			b.putParcelable("BUY_INTENT", PendingIntent.getActivity(InAppBillingStandIn.this, 0, flow,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
			return b;
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			Bundle b = new Bundle();
			b.putInt("RESPONSE_CODE", RESULT_OK);
			// No item or signature lists, unlike Play.
			b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(owned.values()));
			return b;
		}

		@Override
		public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
			return owned.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}
