/*
 * Connects the Flurry analytics SDK to the ad system as a shared, reference-counted provider.
 * Creating it registers it as an ad system lifecycle listener, so OnStart opens a Flurry session
 * for the ad system's activity and OnStop ends it. SendEvent(String) logs named events, while the
 * counted-event and store-locale methods do nothing or return null. It leaves the listener list on
 * OnDestroy, or when the last reference is released.
 */
package com.obvovel.AdProviders;

import android.content.Intent;

import com.flurry.android.FlurryAgent;
import com.obvovel.AdSystem.AdSystem;
import com.obvovel.AdSystem.Advertisers;
import com.obvovel.AdSystem.Events;
import com.obvovel.AdSystem.ProvidersParams.IAdFlurryParams;

import java.util.HashMap;

public class AdFlurry implements Advertisers.IAdvertisersService, Events.IEventsService, AdSystem.IAdSystemNotification {

    private static int refCount=0;

    private static AdFlurry instance=null;

    private final IAdFlurryParams params;

    @Override
    public HashMap<String, String> GetParameters() {
        HashMap<String, String> paramsList = new HashMap<String, String>();
        paramsList.put("ApiKey", params.GetFlurryApiKey());
        return paramsList;
    }

    public static AdFlurry InitializeAdFlurry(IAdFlurryParams params)
    {
        // A null API key returns null without creating the instance or counting a reference.
        if(params.GetFlurryApiKey() == null) return null;
        refCount++;
        if(instance == null)
            instance=new AdFlurry(params);
        return instance;
    }

    /**
     * Sessions follow OnStart and OnStop; the provider is created in the activity's onCreate,
     * before its start.
     */
    private AdFlurry(final IAdFlurryParams params){
        this.params = params;
        AdSystem.GetInstance().AddListener(this);
        instance = this;
    }

    @Override
    public void SendEvent(String eventName) {
        FlurryAgent.logEvent(eventName);
    }

    /**
     * This method and the store and Obvovel event methods below are no-ops, and their getters
     * return null.
     */
    @Override
    public void SendEvent(int event, int count) {
    }

    @Override
    public void SetStoreLocale(String locale) {
    }

    @Override
    public String GetStoreLocaleForObvovel() {

        return null;
    }

    @Override
    public HashMap<Integer, Integer> GetEventsForObvovel() {
        return null;
    }

    @Override
    public void ConsumeEventsForObvovel(HashMap<Integer, Integer> amountToConsume) {
    }

    @Override
    public void OnCreate() {
    }

    @Override
    public void OnStart() {
        // Reads the activity from the ad system on each call, so the session follows whatever
        // activity is current.
        FlurryAgent.onStartSession(AdSystem.GetInstance().GetActivity(), params.GetFlurryApiKey());
    }

    @Override
    public void OnResume() {
    }

    @Override
    public void OnStop() {
        FlurryAgent.onEndSession(AdSystem.GetInstance().GetActivity());
    }

    @Override
    public void OnPause() {
    }

    @Override
    public void OnDestroy() {
        AdSystem.GetInstance().RemoveListener(this);
    }

    @Override
    public void OnActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void Release() {
        // Only the current instance counts down; at zero it also unregisters from the ad system,
        // as OnDestroy does.
        if(this == instance) {
            refCount--;
            if (refCount == 0) {
                AdSystem.GetInstance().RemoveListener(instance);
                instance = null;
            }
        }
    }
}
