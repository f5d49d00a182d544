/*
 * Wraps the Millennial Media banner SDK as one shared, reference-counted banner service. The
 * constructor builds the ad view, its request listener and a bottom-aligned frame on the main
 * thread. It runs that setup inline when already on the main thread; otherwise it posts the setup
 * to the banners layout and blocks until it is done. SDK callbacks update the availability flag
 * and forward load, fail, open and close events to the banner listener under the stored banner id.
 * BannerRefresh asks for a new ad on the main thread, and GetView hands out the frame.
 */
package com.obvovel.AdProviders;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.millennialmedia.android.MMAd;
import com.millennialmedia.android.MMAdView;
import com.millennialmedia.android.MMException;
import com.millennialmedia.android.MMRequest;
import com.millennialmedia.android.MMSDK;
import com.millennialmedia.android.RequestListener;
import com.obvovel.AdSystem.AdSystem;
import com.obvovel.AdSystem.Banners;
import com.obvovel.AdSystem.ProvidersParams.IAdMillennialParams;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class AdMillennial implements Banners.IBannerService
{
	/**
	 * Shared instance. refCount counts successful Initialize calls, and Release clears the
	 * instance when the count reaches zero.
	 */
	private static AdMillennial instance = null;
	private static int refCount = 0;
    /**
     * Set by the SDK callbacks: true after a completed request, false after a failed one.
     * BannerAvailable reads it.
     */
    boolean available = false;
	private final IAdMillennialParams params;
	private int bannerId = -1;
	private Banners.IBannerServiceListener iBannerListener = null;

	private MMAdView adView;
	private LinearLayout adFrame;

	private AdMillennial(IAdMillennialParams params)
	{
		this.params = params;

		// Decides whether setup can run inline or must be posted to the UI thread and waited on.
		final boolean isMainThread = (Looper.getMainLooper().getThread() == Thread.currentThread());
		// Set by the runnable once setup ends. The waiting thread loops on it, so it leaves only
		// after the view exists.
		final AtomicBoolean completed = new AtomicBoolean(false);
		final LinearLayout layout = AdSystem.GetInstance().GetBannersLayout();

		final Runnable runnable = new Runnable() {
			// The activity is read when the runnable is created, in the constructor, before any
			// posting.
			final Activity activity = AdSystem.GetInstance().GetActivity();

			@Override
			public void run() {

				//Add main thread synchronization
				synchronized (this) {

					// Init Millennial SDK.
					MMSDK.initialize(activity);

					// Create new MMAdView.
					adView = new MMAdView(activity);
				}
				adView.setApid(params.GetMillennialAppId());
				adView.setVerticalScrollBarEnabled(false);
				adView.setHorizontalScrollBarEnabled(false);

				// ... check supported banner sizes and localize banner on the screen.
				Integer[] dim = GetOptimalSlotSize();
				adView.setWidth(dim[0]);
				adView.setHeight(dim[1]);

				// Init MMRequest.
				MMRequest request = new MMRequest();
				adView.setMMRequest(request);

				// Set banner id.
				adView.setId(MMSDK.getDefaultAdId());
				adView.setListener(new RequestListener() {

					@Override
					public void requestCompleted(MMAd mmAd) {
						Log.d("AdSystem: Banners", "Millennial: requestCompleted");
                        available = true;
						if( iBannerListener != null ) {
							iBannerListener.OnBannerLoaded(bannerId);
						}
					}

					@Override
					public void requestFailed(MMAd mmAd, MMException e) {
                        available = false;
						Log.d("AdSystem: Banners", "Millennial: requestFailed: " + e.getMessage());
						if( iBannerListener != null ) {
							iBannerListener.OnBannerLoadFailed(bannerId);
						}
					}

					@Override
					public void MMAdOverlayLaunched(MMAd mmAd) {
						Log.d("AdSystem: Banners", "Millennial: MMAdOverlayLaunched");
						if( iBannerListener != null ) {
							iBannerListener.OnBannerOpen(bannerId);
						}
					}

					@Override
					public void MMAdOverlayClosed(MMAd mmAd) {
						Log.d("AdSystem: Banners", "Millennial: MMAdOverlayClosed");
						if( iBannerListener != null ) {
							iBannerListener.OnBannerClose(bannerId);
						}
					}

					@Override
					public void MMAdRequestIsCaching(MMAd mmAd) {
						Log.d("AdSystem: Banners", "Millennial: MMAdRequestIsCaching");
					}

					@Override
					public void onSingleTap(MMAd mmAd) {
						Log.d("AdSystem: Banners", "Millennial: onSingleTap");
					}
				});

				// Layout creation.
				adFrame = new LinearLayout(activity);
				DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
				// Converts the dp slot size to pixels for the frame; for example, density 2.0 and
				// a 480x60 slot give a 960x120 px frame.
				int currentWidth = (int) (metrics.density * dim[0]);
				int currentHeight = (int) (metrics.density * dim[1]);
				RelativeLayout.LayoutParams adFrameParams = new RelativeLayout.LayoutParams(currentWidth, currentHeight);
				adFrameParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				adFrame.setLayoutParams(adFrameParams);
				adFrame.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
				adFrame.addView(adView);

				synchronized (this) {
					// Set inside the lock before notify, once the view, its listener and frame are
					// set up; the waiting loop rechecks this flag, so a spurious wakeup does not
					// end the wait early.
					completed.set(true);
					// Only a posted run has a waiting thread; an inline run on the main thread has
					// nobody to wake.
					if( !isMainThread ) {
						//Notify before removing lock to avoid deadlock
						this.notify();
					}
				}
			}
		};

		if( isMainThread ) {
			//If we already in main thread we don't have to stop for initialization
			//because soon we need to run all calls in main thread anyway.
			//Otherwise is unsafe to stop main thread (because of possible deadlock).
			runnable.run();
		} else {

			//Add to draw queue
			layout.post(runnable);

			//Wait until completion
			try {
				synchronized (runnable) {
					// The lock is the runnable object itself, which run() synchronizes on as this,
					// so notify reaches this wait. An interrupt ends the wait silently.
					while( !completed.get() )
						runnable.wait();
				}
			} catch( InterruptedException e ) { }
		}
	}

	public static AdMillennial InitializeAdMillennial(IAdMillennialParams params)
	{
		// Without an app id, no instance is made and refCount is left unchanged.
		if (params.GetMillennialAppId() == null)
		{
			return null;
		}

		refCount++;

		if( instance == null )
		{
			instance = new AdMillennial(params);
		}

		return instance;
	}

	/**
	 * Also attaches a banner listener and id. On an existing instance each is filled only if still
	 * unset, so the first listener and id given are kept and later ones are ignored.
	 */
	public static AdMillennial InitializeAdMillennial(IAdMillennialParams params, Banners.IBannerServiceListener listener, int bnrId)
	{
		if (params.GetMillennialAppId() == null)
		{
			return null;
		}

		refCount++;

		if(instance != null) {
			if (instance.iBannerListener == null) {
				instance.iBannerListener = listener;
			}
			if (instance.bannerId == -1) {
				instance.bannerId = bnrId;
			}
		} else {
			instance = new AdMillennial(params);
			instance.iBannerListener = listener;
			instance.bannerId = bnrId;
		}

		return instance;
	}

	@Override
	public void Release()
	{
		// Calls on an instance that has already been replaced change nothing.
		if( this == instance )
		{
			refCount--;

			if( refCount == 0 )
			{
				instance = null;
			}
		}
	}

	@Override
	public void BannerShow() {
	}

	@Override
	public void BannerHide() {
	}

	@Override
	public void BannerRefresh() {
		// Posted so getAd runs on the UI thread from any caller; results arrive through the
		// listener set in the constructor.
		LinearLayout layout = AdSystem.GetInstance().GetBannersLayout();
		layout.post(new Runnable() {
			@Override
			public void run() {
				adView.getAd();
			}
		});
	}

    @Override
    public boolean BannerAvailable() {
        return available;
    }

	@Override
	public View GetView() {
		// Returns the sized frame that wraps the ad view, so callers place the bottom-aligned
		// frame rather than the bare view.
		return adFrame;
	}

	@Override
	public HashMap<String, String> GetParameters() {
		HashMap<String, String> paramsList = new HashMap<String, String>();
		paramsList.put("AppId", this.params.GetMillennialAppId());
		return paramsList;
	}

	/**
	 * Get optimal slot banner size.
	 * @return Object size
	 */
	private static Integer[] GetOptimalSlotSize()
	{
 		WindowManager wm = (WindowManager) AdSystem.GetInstance().GetActivity().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
	    DisplayMetrics dm = new DisplayMetrics();
	    display.getMetrics(dm);
	    double density = dm.density;
	    // Compares the layout width in pixels with the slot width in dp times density. For
	    // example, with density 2.0 and a 1000 px layout, 728*2=1456 is too wide and 480*2=960
	    // fits, so 480x60 is chosen. An unmeasured layout has width 0 and falls through to 320x50.
	    double viewWidth = AdSystem.GetInstance().GetBannersLayout().getWidth();
 	    if((728  * density) <=  viewWidth)
	    	return new Integer[] {728, 90};

	    if((480  * density) <= viewWidth) {
	    	return new Integer[] {480, 60};
	    }

	    return new Integer[] {320, 50}; 	
	}
}
