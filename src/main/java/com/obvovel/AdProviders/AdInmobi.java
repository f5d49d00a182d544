/*
 * Provides an InMobi banner view to the ad system as a shared, reference-counted banner service.
 * The private constructor initializes InMobi and builds the banner on the UI thread, blocking
 * other calling threads until the view exists. The banner's listener passes open, close, loaded
 * and failed events to the banner listener, tagged with bannerId. BannerRefresh posts a load
 * request to the UI thread, the load callbacks keep the available flag current, and GetView hands
 * the banner to whoever places it; BannerShow and BannerHide do nothing. GetOptimalSlotSize picks
 * the largest slot that fits the banners layout width.
 */
package com.obvovel.AdProviders;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.inmobi.commons.InMobi;
import com.inmobi.monetization.IMBanner;
import com.inmobi.monetization.IMBannerListener;
import com.inmobi.monetization.IMErrorCode;
import com.obvovel.AdSystem.AdSystem;
import com.obvovel.AdSystem.Banners;
import com.obvovel.AdSystem.ProvidersParams.IAdInmobiParams;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class AdInmobi implements Banners.IBannerService {
    /**
     * Counts initializations not yet released; the instance is cleared when it falls back to zero.
     */
    private static int refCount = 0;

    private static AdInmobi instance=null;

    private int bannerId = -1;

    private Banners.IBannerServiceListener iBannerListener = null;
    /**
     * Set true by a successful banner request and false by a failed one; it is false until the
     * first result arrives.
     */
    private boolean available = false;

    IMBanner adView;

    private final IAdInmobiParams params;

    @Override
    public HashMap<String, String> GetParameters()
    {
        HashMap<String, String> paramsList = new HashMap<String, String>();
        paramsList.put("AppId", params.GetInmobiAppId());

        return paramsList;
    }

    public static AdInmobi InitializeAdInmobi(IAdInmobiParams params)
    {
        // A null app id returns null without counting a reference.
        if(params.GetInmobiAppId() == null) return null;
        refCount++;
        if(instance == null)
            instance=new AdInmobi(params);
        return instance;
    }
    public static AdInmobi InitializeAdInmobi(IAdInmobiParams params, Banners.IBannerServiceListener listener, int id) {
        if(params.GetInmobiAppId() == null) return null;
        refCount++;
        // An existing instance keeps its first listener and id; later values fill them only while
        // they are still unset.
        if(instance != null) {
            if(instance.iBannerListener == null)
                instance.iBannerListener = listener;
            if(instance.bannerId == -1)
                instance.bannerId = id;
        }
        else {
            instance=new AdInmobi(params);
            instance.iBannerListener = listener;
            instance.bannerId = id;
        }

        return instance;
    }

    @Override
    public void Release() {
        if(this == instance){
            refCount--;
            if(refCount == 0) {
                instance = null;
            }
        }
    }

    private AdInmobi(final IAdInmobiParams params){

        this.params = params;
        final boolean uiThread = (Looper.getMainLooper().getThread() == Thread.currentThread());

        // Set inside the UI-thread block once the banner exists. The waiting thread loops on it,
        // because the post can run before the constructor takes the lock, and a wait then would
        // never see a notify.
        final AtomicBoolean done = new AtomicBoolean(false);

        LinearLayout bannersLayout = AdSystem.GetInstance().GetBannersLayout();

        Runnable imRunnable = new Runnable() {
            @Override
            public void run() {
                // Locks the runnable itself, the monitor the constructor waits on, so notify here
                // wakes it.
                synchronized(this) {
                    Activity activity = AdSystem.GetInstance().GetActivity();
                    InMobi.initialize(activity, params.GetInmobiAppId());
                    adView = new IMBanner(activity, params.GetInmobiAppId(), GetOptimalSlotSize());
                    adView.setRefreshInterval(-1);

                    done.set(true);
                    if (!uiThread) {
                        this.notify();
                    }

                }
                // Attached after the synchronized block, so a constructor running off the UI
                // thread may already have returned when this listener is set.
                adView.setIMBannerListener(new IMBannerListener() {
                    @Override
                    public void onShowBannerScreen(IMBanner banner) {
                        Log.d("AdSystem: Banners", "Inmobi: onShowBannerScreen");
                        if(iBannerListener != null)
                            iBannerListener.OnBannerOpen(bannerId);
                    }

                    @Override
                    public void onLeaveApplication(IMBanner banner) {
                        Log.d("AdSystem: Banners", "Inmobi: onLeaveApplication");
                    }

                    @Override
                    public void onDismissBannerScreen(IMBanner banner) {
                        Log.d("AdSystem: Banners", "Inmobi: onDismissBannerScreen");
                        if(iBannerListener != null)
                            iBannerListener.OnBannerClose(bannerId);
                    }

                    @Override
                    public void onBannerRequestSucceeded(IMBanner banner) {
                        Log.d("AdSystem: Banners", "Inmobi: onBannerRequestSucceeded");
                        available = true;
                        if(iBannerListener != null)
                            iBannerListener.OnBannerLoaded(bannerId);
                    }

                    @Override
                    public void onBannerRequestFailed(IMBanner banner, IMErrorCode errorCode) {
                        Log.d("AdSystem: Banners", "Inmobi: onBannerRequestFailed: " + errorCode);
                        available = false;
                        if(iBannerListener != null)
                            iBannerListener.OnBannerLoadFailed(bannerId);
                    }

                    @Override
                    public void onBannerInteraction(IMBanner banner, Map<String, String> params) {
                        Log.d("AdSystem: Banners", "Inmobi: onBannerInteraction");
                    }
                });
            }
        };
        if(uiThread)
            imRunnable.run();
        else {
            // Posting through the banners layout runs the setup on the UI thread.
            bannersLayout.post(imRunnable);
        }

        try {
            // An interruption is swallowed and the constructor returns, with adView possibly still
            // null.
            synchronized (imRunnable) {
                if (!uiThread) {
                    while (!done.get()) {
                        imRunnable.wait();
                    }

                }
            }
        }
        catch(InterruptedException ex) {

        }
    }

    @Override
    public void BannerShow()
    {

    }

    @Override
    public void BannerHide()
    {
    }

    @Override
    public void BannerRefresh()
    {
        LinearLayout bannersLayout = AdSystem.GetInstance().GetBannersLayout();
        bannersLayout.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Runs on the UI thread; the outcome comes back through onBannerRequestSucceeded
                // or onBannerRequestFailed.
                adView.loadBanner();
            }
        });
    }

    @Override
    public boolean BannerAvailable()
    {
        return available;
    }

    @Override
    public View GetView()
    {
        // Null until the constructor's UI-thread setup has assigned it.
        return adView;
    }

    private static Integer GetOptimalSlotSize()
    {

        Activity activity = AdSystem.GetInstance().GetActivity();
        Display display = ((WindowManager) activity.getSystemService
                (Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);

        // Density turns the dp slot widths into pixels so they can be compared with the layout's
        // pixel width.
        final double scale = displayMetrics.density;

        // With density 2.0 and a 1080-pixel layout, 728 scales to 1456, which does not fit, and
        // 468 scales to 936, which does, so 12 is returned.
        double inmobi_728x90 = 728 * scale;

        double inmobi_468x60 = 468 * scale;

        // The width is zero before the layout has been measured, so no slot fits and the last
        // branch is taken.
        double bannerWidth = AdSystem.GetInstance().GetBannersLayout().getWidth();

        // InMobi ad unit ids: 728x90, 468x60, otherwise the smallest banner
        if(inmobi_728x90 <= bannerWidth)
            return 11;
        else if(inmobi_468x60 <= bannerWidth)
            return 12;
        else
            return 15;
    }
}
