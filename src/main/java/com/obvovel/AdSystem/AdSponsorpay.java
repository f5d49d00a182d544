/*
 * Opens the SponsorPay offer wall and collects earned coins, reading the activity, device ID and
 * config keys through manager.adSystem. ShowOfferWall starts the wall activity for a result.
 * getPoints asks the currency server for the coin change and passes any positive amount to the
 * system listener as SPONSORPAY points.
 */
package com.obvovel.AdSystem;

import android.content.Intent;
import android.util.Log;

import com.sponsorpay.sdk.android.publisher.SponsorPayPublisher;
import com.sponsorpay.sdk.android.publisher.currency.CurrencyServerAbstractResponse;
import com.sponsorpay.sdk.android.publisher.currency.CurrencyServerDeltaOfCoinsResponse;
import com.sponsorpay.sdk.android.publisher.currency.SPCurrencyServerListener;

public class AdSponsorpay implements AdOfferwall {

    AdManager manager;

    public AdSponsorpay(AdManager manger) {
        this.manager = manger;
    }

    @Override
    public void ShowOfferWall() {
        Intent intent = SponsorPayPublisher.getIntentForOfferWallActivity(manager.adSystem.getActivity(),
                manager.adSystem.GetDeviceID(), false, manager.adSystem.getConfigKey(AdConfigKey.SPONSORPAY_APPID));
        // 0xff is the request code that the activity's onActivityResult receives when the wall
        // closes.
        manager.adSystem.getActivity().startActivityForResult(intent, 0xff);
    }

    /**
     * Nothing to close, since the wall is its own activity started in ShowOfferWall.
     */
    @Override
    public void CloseOfferWall() {

    }

    public void getPoints() {
        // The app ID and token come from the config keys, and the listener below receives either
        // an error or the coin delta.
        SponsorPayPublisher.requestNewCoins(manager.adSystem.getActivity(), manager.adSystem.GetDeviceID(),
                new SPCurrencyServerListener() {
                    @Override
                    public void onSPCurrencyServerError(CurrencyServerAbstractResponse response) {

                        Log.d("ADSystem", "SPONSORPAY " + response.getErrorMessage());

                    }

                    @Override
                    public void onSPCurrencyDeltaReceived(CurrencyServerDeltaOfCoinsResponse response) {
                        // The delta is cast to int, and a zero or negative result is only logged,
                        // not reported.
                        int points = (int) response.getDeltaOfCoins();
                        if (points > 0) {
                            manager.adSystem.getListener().AdSystemPoints(ADSERVICES.SPONSORPAY, points);
                        }
                        Log.d("ADSystem", "SPONSORPAY " + response.getDeltaOfCoins());

                    }
                }, null, manager.adSystem.getConfigKey(AdConfigKey.SPONSORPAY_TOKEN),
                manager.adSystem.getConfigKey(AdConfigKey.SPONSORPAY_APPID));
    }

}
