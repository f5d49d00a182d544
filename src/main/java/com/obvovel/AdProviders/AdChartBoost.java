/*
 * Wraps the Chartboost SDK as one shared interstitial provider for the ad system. Callers get it
 * through InitializeAdChartBoost, which counts references, and give it back with Release. The
 * private constructor starts the SDK on the UI thread and installs a delegate that passes cache,
 * failure, display and dismiss events for the "Default" location to the interstitial listener,
 * tagged with interstitialId. InterstitialLoad and InterstitialShow drive the SDK with that same
 * location. The OnInterstitial lifecycle methods pass activity start, stop and destroy to the SDK
 * on the UI thread while the calling thread waits.
 */
package com.obvovel.AdProviders;

import android.app.Activity;
import android.os.Looper;
import android.util.Log;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;
import com.obvovel.AdSystem.AdSystem;
import com.obvovel.AdSystem.Advertisers;
import com.obvovel.AdSystem.Interstitials;
import com.obvovel.AdSystem.ProvidersParams.IAdChartboostParams;

import java.util.HashMap;

public class AdChartBoost implements Interstitials.IInterstitialsService, Advertisers.IAdvertisersService {
    /**
     * Counts successful initializations not yet matched by Release on the current instance. The
     * shared instance is dropped only when this returns to zero, so two initializations followed
     * by one Release keep it alive.
     */
    private static int refCount=0;

    private static AdChartBoost instance=null;

    private final IAdChartboostParams params;
    private Interstitials.IInterstitialsListener iInterstitialsListener=null;
    /**
     * Sent back with every listener callback; it stays -1 until an initialization that takes an id
     * sets it.
     */
    private int interstitialId = -1;
    private final Activity activity;

    @Override
    public HashMap<String, String> GetParameters() {
        HashMap<String, String> paramsList = new HashMap<String, String>();
        paramsList.put("Id", params.GetChartboostID());
        paramsList.put("Signature", params.GetChartboostSignature());
        return paramsList;
    }

    public static AdChartBoost InitializeAdChartBoost(IAdChartboostParams params)
    {
        // A missing id or signature returns null without creating the instance or counting a
        // reference.
        if(params.GetChartboostID() == null || params.GetChartboostSignature() == null) return null;
        refCount++;
        if(instance == null)
            instance=new AdChartBoost(params);
        return instance;
    }
    public static AdChartBoost InitializeAdChartBoost(IAdChartboostParams params, int id)
    {
        if(params.GetChartboostID() == null || params.GetChartboostSignature() == null) return null;
        refCount++;
        // Only the first id sticks: with ids 3 and then 5, both calls return the instance tagged
        // 3.
        if(instance != null)
        {
            if(instance.interstitialId == -1)
                instance.interstitialId = id;
        }
        else
        {
            instance=new AdChartBoost(params);
            instance.interstitialId = id;
        }
        return instance;
    }


    @Override
    public void Release() {
        // A Release on an object from before the instance was cleared leaves the count unchanged.
        if(this == instance){
            refCount--;
            if(refCount == 0) {
                instance = null;
            }
        }
    }




    /**
     * Filters SDK callbacks to "Default", the only location this class caches and shows, and
     * passes each one to the listener when one is set.
     */
    private ChartboostDelegate chartboostDelegate = new ChartboostDelegate () {

        @Override
        public boolean shouldRequestInterstitial(String location) {
            return (location.compareTo("Default") == 0);
        }

        @Override
        public boolean shouldDisplayInterstitial(String location) {
            return (location.compareTo("Default") == 0);
        }

        @Override
        public void  didCacheInterstitial(String location) {
            if(location.compareTo("Default") == 0)
            {
                if(iInterstitialsListener != null)
                    iInterstitialsListener.OnInterstitialLoadCompleted(interstitialId);
            }
        }

        @Override
        public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {
            if(location.compareTo("Default") == 0)
            {
                if(iInterstitialsListener != null)
                    iInterstitialsListener.OnInterstitialLoadFailed(interstitialId);
                Log.d("AdSystem: Interstitials", "ChartBoost: Failed to load interstitial: " + error.toString());
            }
        }

        @Override
        public void didDismissInterstitial(String location) {
            if(location.compareTo("Default") == 0)
            {
                if(iInterstitialsListener != null)
                    iInterstitialsListener.OnInterstitialHide(interstitialId);
            }
        }

        @Override
        public void didDisplayInterstitial(String location) {
            if(location.compareTo("Default") == 0)
            {
                if(iInterstitialsListener != null)
                    iInterstitialsListener.OnInterstitialShow(interstitialId);
            }
        }


    };

    private AdChartBoost(final IAdChartboostParams params){
        this.params = params;
        activity = AdSystem.GetInstance().GetActivity();

        // Decides whether SDK startup can run inline or must be handed to the UI thread.
        final boolean uiThread = (Looper.getMainLooper().getThread() == Thread.currentThread());
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Chartboost.startWithAppId(activity, params.GetChartboostID(), params.GetChartboostSignature());
                Chartboost.setDelegate(chartboostDelegate);
                Chartboost.onCreate(activity);

                if(!uiThread) {
                    // Here this is the runnable itself, the object the constructor waits on, so
                    // this notify wakes it.
                    synchronized (this) {
                        notify();
                    }
                }
            }
        };

            // The caller holds the runnable's monitor from before posting until wait releases it,
            // so the UI thread cannot reach notify before the caller is waiting, and the wake-up
            // cannot be lost. If the wait is interrupted, the stack trace is printed and the
            // constructor returns, possibly before startup has run.
            synchronized (runnable) {
                if (uiThread)
                    runnable.run();
                else {
                    activity.runOnUiThread(runnable);
                    try{
                        runnable.wait();
                    }
                    catch (InterruptedException e){
                        e.printStackTrace();
                    }
                }
            }
    }

    @Override
    public void InterstitialShow() {
        // The delegate's shouldDisplayInterstitial allows only this location.
        Chartboost.showInterstitial("Default");
    }

    @Override
    public void InterstitialLoad() {
        // Reports the start to the listener and then asks the SDK to cache; the outcome comes back
        // through didCacheInterstitial or didFailToLoadInterstitial.
        iInterstitialsListener.OnInterstitialLoadStarted(interstitialId);
        Chartboost.cacheInterstitial("Default");
    }

    @Override
    public void InterstitialSetListener(Interstitials.IInterstitialsListener iInterstitialsListener) {
        this.iInterstitialsListener = iInterstitialsListener;
    }

    @Override
    public void OnInterstitialStart() {
        // On the UI thread the SDK call runs directly. From any other thread it is posted to the
        // UI thread, and the caller blocks until it has run, using the same monitor handshake as
        // the constructor.
        boolean uiThread = (Looper.getMainLooper().getThread() == Thread.currentThread());
        if(uiThread)
            Chartboost.onStart(activity);
        else
        {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    Chartboost.onStart(activity);
                    synchronized (this){
                        this.notify();
                    }
                }
            };
            synchronized (runnable)
            {
                activity.runOnUiThread(runnable);
                try{
                    runnable.wait();
                }
                catch (InterruptedException e){
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void OnInterstitialStop() {
        // Same pattern as OnInterstitialStart, passing on the activity stop.
        boolean uiThread = (Looper.getMainLooper().getThread() == Thread.currentThread());
        if(uiThread)
            Chartboost.onStop(activity);
        else
        {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    Chartboost.onStop(activity);
                    synchronized (this){
                        this.notify();
                    }
                }
            };
            synchronized (runnable)
            {
                activity.runOnUiThread(runnable);
                try{
                    runnable.wait();
                }
                catch (InterruptedException e){
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void OnInterstitialDestroy() {
        // Same pattern for destroy; the SDK is given the activity captured at construction.
        boolean uiThread = (Looper.getMainLooper().getThread() == Thread.currentThread());
        if(uiThread)
            Chartboost.onDestroy(activity);
        else
        {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    Chartboost.onDestroy(activity);
                    synchronized (this){
                        this.notify();
                    }
                }
            };
            synchronized (runnable)
            {
                activity.runOnUiThread(runnable);
                try{
                    runnable.wait();
                }
                catch (InterruptedException e){
                    e.printStackTrace();
                }
            }
        }
    }
}
