// Stand-in for the Amazon In-App Purchasing SDK's PurchasingManager (old com.amazon.inapp.purchasing SDK, not served): an Amazon store that sells nothing unless a test calls setSelling(true).
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class PurchasingManager {
	static final String USER_ID = "amazon-user";

	private static BasePurchasingObserver observer;
	private static boolean selling = false;
	private static int lastRequestId = 0;

	// Test-only switch: make the store sell
	public static void setSelling(boolean sell) {
		selling = sell;
	}

	public static void registerObserver(BasePurchasingObserver purchasingObserver) {
		observer = purchasingObserver;
		post(new Runnable() {
			public void run() {
				observer.onSdkAvailable(true);	// no live store here: sandbox
			}
		});
	}

	public static String initiateGetUserIdRequest() {
		final String id = nextRequestId();
		post(new Runnable() {
			public void run() {
				// Always succeeds with the fixed USER_ID; the SDK reports the signed-in user.
				observer.onGetUserIdResponse(new GetUserIdResponse(id, GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL, USER_ID));
			}
		});
		return id;
	}

	// Nothing is ever owned, so there are no updates to deliver
	public static String initiatePurchaseUpdatesRequest(Offset offset) {
		Log.d("PurchasingManager", "purchase updates from " + offset);
		return nextRequestId();
	}

	public static String initiatePurchaseRequest(final String sku) {
		final PurchaseResponse response = selling
				? new PurchaseResponse(PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL, new Receipt(sku, Receipt.ItemType.CONSUMABLE))
				: new PurchaseResponse(PurchaseResponse.PurchaseRequestStatus.FAILED, null);
		post(new Runnable() {
			public void run() {
				observer.onPurchaseResponse(response);
			}
		});
		return nextRequestId();
	}

	private static synchronized String nextRequestId() {
		return String.valueOf(++lastRequestId);
	}

	// Callbacks reach the registered observer on the main thread
	private static void post(final Runnable callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (observer != null)
					callback.run();
			}
		});
	}
}
