// Stand-in for the Amazon In-App Purchasing SDK's PurchaseResponse (old com.amazon.inapp.purchasing SDK, not served).
package com.amazon.inapp.purchasing;

public class PurchaseResponse {
	/**
	 * No INVALID_SKU or ALREADY_ENTITLED status here, unlike the SDK.
	 */
	public enum PurchaseRequestStatus { SUCCESSFUL, FAILED }

	private final PurchaseRequestStatus status;
	private final Receipt receipt;

	PurchaseResponse(PurchaseRequestStatus status, Receipt receipt) {
		this.status = status;
		this.receipt = receipt;
	}

	public PurchaseRequestStatus getPurchaseRequestStatus() {
		return status;
	}

	public Receipt getReceipt() {
		return receipt;
	}
}
