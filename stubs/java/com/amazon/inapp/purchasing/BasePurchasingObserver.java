// Stand-in for the Amazon In-App Purchasing SDK's BasePurchasingObserver (old com.amazon.inapp.purchasing SDK, not served): callbacks do nothing unless overridden.
package com.amazon.inapp.purchasing;

import android.content.Context;

/**
 * Lacks the SDK's item-data and purchase-updates callbacks.
 */
public class BasePurchasingObserver {
	public BasePurchasingObserver(Context context) {
	}

	public void onSdkAvailable(boolean isSandboxMode) {
	}

	public void onGetUserIdResponse(GetUserIdResponse getUserIdResponse) {
	}

	public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
	}
}
