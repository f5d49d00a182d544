/*
 * Maps purchasable SKUs to point amounts, detects a marker asset, and handles callbacks from the
 * in-app purchasing SDK. Once the SDK reports itself available, it requests the user ID. The reply
 * is processed on an AsyncTask that stores the user on the activity, then requests purchase
 * updates from that user's saved offset. A successful consumable purchase turns its SKU into
 * points and adds them to HundredRenderer.bonus_points. The SKU table is static, so all instances
 * share it, and the first constructor fills it.
 */
package com.obvovel.Games101;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class PurchaseAmazonObserver extends BasePurchasingObserver {


    /**
     * Each constructor sets this from whether the amazon.inf asset opens; it stays false until an
     * instance is constructed.
     */
    static boolean isAmazonApp = false;

    /**
     * Listed in the same order as the SKUs put into amazonItems. The last five end in 1, which
     * onPurchaseResponse drops by rounding down to a multiple of ten.
     */
    public static int[] Points = new int[]{
            250000,
            1000000,
            5000000,
            10000000,
            25000000,
            500001,
            2000001,
            10000001,
            20000001,
            50000001
    };


    Hundred baseActivity;

    /**
     * Values are boxed Integers and are read back with an Integer cast.
     */
    public static HashMap<String, Object> amazonItems = new HashMap<String, Object>();

    public PurchaseAmazonObserver(Hundred baseActivity) {
        super(baseActivity);
        // Filled only while empty, because the map is static and later instances would otherwise
        // overwrite it again.
        if (amazonItems.size() == 0) {
            amazonItems.put("com.obvovel.Games101HD.250K", Points[0]);
            amazonItems.put("com.obvovel.Games101HD.1M", Points[1]);
            amazonItems.put("com.obvovel.Games101HD.5M", Points[2]);
            amazonItems.put("com.obvovel.Games101HD.10M", Points[3]);
            amazonItems.put("com.obvovel.Games101HD.25M", Points[4]);
            amazonItems.put("com.obvovel.Games101HD.250Kx2", Points[5]);
            amazonItems.put("com.obvovel.Games101HD.1Mx2", Points[6]);
            amazonItems.put("com.obvovel.Games101HD.5Mx2", Points[7]);
            amazonItems.put("com.obvovel.Games101HD.10Mx2", Points[8]);
            amazonItems.put("com.obvovel.Games101HD.25Mx2", Points[9]);
        }
        this.baseActivity = baseActivity;
		// The presence of this asset marks an Amazon build
		try {
			InputStream open = baseActivity.getAssets().open("amazon.inf");
			isAmazonApp = true;
			open.close();
		}
		catch (IOException ex)
		{
			isAmazonApp = false;
		}
    }

    /**
     * Repeats the constructor's asset check but leaves isAmazonApp unchanged; it returns true only
     * if the asset opens.
     */
    public static boolean IsAmazonApp(Hundred baseActivity) {
        boolean retVal = true;
        try {
            InputStream open = baseActivity.getAssets().open("amazon.inf");
            open.close();
        } catch (IOException ex) {
            retVal = false;
        }
        return retVal;
    }

    /**
     * Scans linearly and returns the SKU whose stored value equals points. It returns "" on no
     * match, so PointsToSku(500000) gives "" because that entry is stored as 500001.
     */
    public static String PointsToSku(int points) {
        for (Map.Entry<String, Object> item : amazonItems.entrySet()) {
            if (points == (Integer) item.getValue()) {
                return item.getKey();
            }
        }
        return "";
    }

    @Override
    public void onSdkAvailable(final boolean isSandboxMode) {
        Log.v("Hundred Amazon", "onSdkAvailable recieved: Response -" + isSandboxMode);
		// The answer to this request arrives in onGetUserIdResponse.
		PurchasingManager.initiateGetUserIdRequest();
    }

    @Override
    public void onPurchaseResponse(final PurchaseResponse purchaseResponse) {
        Log.v("Hundred Amazon", "onPurchaseResponse recieved");
        Log.v("Hundred Amazon", "PurchaseRequestStatus:" + purchaseResponse.getPurchaseRequestStatus());

        final Receipt receipt = purchaseResponse.getReceipt();
        // Any other status, or a missing receipt, credits nothing.
        if (purchaseResponse.getPurchaseRequestStatus() == PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL && receipt != null) {
            switch (receipt.getItemType()) {
                case CONSUMABLE:
                    final String sku = receipt.getSku();
					int points = ((Integer) amazonItems.get(sku));
					// Integer division drops the last digit, so 500001 becomes 500000 while 250000
					// stays 250000.
					points = points / 10 * 10;
					if (HundredRenderer.AmazonBonus) {
						// Adds three tenths, rounded down: 250000 gains 25000*3 = 75000, giving
						// 325000.
						points = points + (points / 10 * 3);
					}
					
					// Points are only accumulated in this static field; nothing here persists
					// them.
					HundredRenderer.bonus_points = HundredRenderer.bonus_points + points;
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onGetUserIdResponse(final GetUserIdResponse getUserIdResponse) {
        Log.v("Hundred Amazon", "onGetUserIdResponse recieved: Response -" + getUserIdResponse);
        Log.v("Hundred Amazon", "RequestId:" + getUserIdResponse.getRequestId());
        Log.v("Hundred Amazon", "IdRequestStatus:" + getUserIdResponse.getUserIdRequestStatus());
        // A new task is created for each response because an AsyncTask instance can execute only
        // once.
        AsyncTask<GetUserIdResponse, Void, Boolean> task = new GetUserIdAsyncTask();
        task.execute(getUserIdResponse);
    }

    private class GetUserIdAsyncTask extends AsyncTask<GetUserIdResponse, Void, Boolean> {

        @Override
        protected Boolean doInBackground(final GetUserIdResponse... params) {
            final GetUserIdResponse response = params[0];
            boolean result;
            if (response.getUserIdRequestStatus() == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL) {
                String userId = response.getUserId();
                // Runs on the background thread, so setCurrentUser is called off the UI thread.
                baseActivity.setCurrentUser(userId);
                result = true;
            } else {
                Log.v("Hundred Amazon", "onGetUserIdResponse: Unable to get user ID.");
                result = false;
            }
            return result;
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            super.onPostExecute(result);
            // The user stored in doInBackground names the SharedPreferences file read below.
            if (result == true) {
                // Resume purchase updates from the offset stored for the current user
                final SharedPreferences settings = baseActivity.getApplicationContext().getSharedPreferences(baseActivity.getCurrentUser(), 0);
                // With no saved "offset" key, the request starts from Offset.BEGINNING.
                PurchasingManager.initiatePurchaseUpdatesRequest(Offset.fromString(settings.getString("offset", Offset.BEGINNING.toString())));
            }
        }
    }
}
