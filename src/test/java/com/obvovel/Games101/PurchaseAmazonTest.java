/*
 * Checks that a build carrying assets/amazon.inf buys through PurchasingManager for the stored
 * user. While selling is off, nothing is credited. With AmazonBonus set, tier 1 adds 325000 points
 * and starts no Google Play flow, and with OfferID 3 it adds twice that.
 */
package com.obvovel.Games101;

import static com.obvovel.Games101.PurchaseTest.buyTier1;
import static com.obvovel.Games101.PurchaseTest.points;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.android.vending.billing.InAppBillingStandIn;
import com.obvovel.stubs.GameHost;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

// A class of its own: the game starts once per process, and this start is an Amazon build's
@RunWith(RobolectricTestRunner.class)
public class PurchaseAmazonTest
{
	@Test
	public void amazonBuildBuysFromAmazonForItsUser() throws Exception
	{
		// An Amazon build carries the amazon.inf asset
		File apk = File.createTempFile("amazon", ".apk");
		apk.deleteOnExit();
		// An empty entry is enough. Adding the temporary APK's path makes the asset visible to the
		// app.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk)))
		{
			zip.putNextEntry(new ZipEntry("assets/amazon.inf"));
		}
		RuntimeEnvironment.getApplication().getAssets().addAssetPath(apk.getPath());
		// Purchase updates start from this stored offset, as the first PurchasingManager log line
		// shows.
		RuntimeEnvironment.getApplication().getSharedPreferences("amazon-user", 0).edit().putString("offset", "7").commit();
		GameHost host = GameHost.playing();
		assertEquals("amazon-user", host.activity.getCurrentUser());
		assertEquals("purchase updates from 7", ShadowLog.getLogsForTag("PurchasingManager").get(0).msg);

		int before = points();
		buyTier1(host);
		host.frames(1);
		assertEquals(before, points());

		PurchasingManager.setSelling(true);
		// Both stores sell, so the null intent request shows the Amazon path was taken.
		InAppBillingStandIn.setSelling(true);
		HundredRenderer.AmazonBonus = true;
		buyTier1(host);
		host.frames(1);
		assertNull(shadowOf(host.activity).getLastIntentSenderRequest());
		assertEquals(before + 325000, points());

		HundredRenderer.OfferID = 3;	// the offer's x2 items
		buyTier1(host);
		host.frames(1);
		assertEquals(before + 325000 + 650000, points());
		host.close();
	}
}
