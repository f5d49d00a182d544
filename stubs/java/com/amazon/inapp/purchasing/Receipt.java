// Stand-in for the Amazon In-App Purchasing SDK's Receipt (old com.amazon.inapp.purchasing SDK, not served).
package com.amazon.inapp.purchasing;

public class Receipt {
	/**
	 * Only CONSUMABLE here; the SDK also has ENTITLED and SUBSCRIPTION.
	 */
	public enum ItemType { CONSUMABLE }

	private final String sku;
	private final ItemType itemType;

	Receipt(String sku, ItemType itemType) {
		this.sku = sku;
		this.itemType = itemType;
	}

	public String getSku() {
		return sku;
	}

	public ItemType getItemType() {
		return itemType;
	}
}
