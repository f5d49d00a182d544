/*
 * Maps purchase SKUs to the points they grant, using two fixed five-entry tables. While
 * HundredRenderer.OfferID equals 3 it uses the "_offer" table, with double the amounts; otherwise
 * it uses the standard table. Each lookup reads OfferID at call time.
 */
package com.obvovel.Games101;

public class BuyItemCatalog {

	private static class BuyEntry {
		public String sku;
		public int points;

		public BuyEntry(String aSku, int iPoints) {
			sku = aSku;
			points = iPoints;
		}
	}
	/**
	 * Both tables need at least this many entries, since every SKU loop runs up to it.
	 */
	private final static int CATALOG_SIZE = 5;
	private final static BuyEntry CATALOG[] = {new BuyEntry("101hd_tier1", 250000), new BuyEntry("101hd_tier2a", 1000000), new BuyEntry("101hd_tier3", 5000000), new BuyEntry("101hd_tier4", 10000000), new BuyEntry("101hd_tier5", 25000000)};
	private final static BuyEntry CATALOG2[] = {new BuyEntry("101hd_tier1_offer", 500000), new BuyEntry("101hd_tier2_offer", 2000000), new BuyEntry("101hd_tier3_offer", 10000000), new BuyEntry("101hd_tier4_offer", 20000000), new BuyEntry("101hd_tier5_offer", 50000000)};
	public static int GetPointsBySku(String strSku) {
		if (HundredRenderer.OfferID == 3) {
			for (int i=0; i < CATALOG_SIZE; ++i) {
				if (strSku.equals(CATALOG2[i].sku)) {
					return CATALOG2[i].points;
				}
			}
		} else {
			for (int i=0; i < CATALOG_SIZE; ++i) {
				if (strSku.equals(CATALOG[i].sku)) {
					return CATALOG[i].points;
				}
			}
		}
		// A SKU from the inactive table also gives 0, for example "101hd_tier1_offer" while
		// OfferID is 2.
		return 0;
	}
	
	/**
	 * idx must be 0 to 4, and any other value throws ArrayIndexOutOfBoundsException; the same
	 * holds for GetPointsByIdx.
	 */
	public static String GetSkuByIdx(int idx) {
		if (HundredRenderer.OfferID == 3) {
			return CATALOG2[idx].sku;
		} else {
			return CATALOG[idx].sku;
		}
	}
	public static int GetPointsByIdx(int idx) {
		if (HundredRenderer.OfferID == 3) {
			return CATALOG2[idx].points;
		} else {
			return CATALOG[idx].points;
		}
	}
	
}
