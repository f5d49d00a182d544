/*
 * Base for banner ad providers. It holds the provider's name, the listener for banner events, the
 * LinearLayout that hosts banners and the current ad view. Subclasses install their view with
 * setView and override ShowBannerImpl, HideBannerImpl and RefreshAd. ShowBanner, HideBanner and
 * AttachView make their view changes through bannerLayout.post so they run on the UI thread, and
 * those runnables read adView when they run, not when they are posted. AttachView adds the current
 * view to the layout and hides every other child.
 */
package com.obvovel.AdSystem;

import android.location.Location;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import java.util.Timer;

abstract class AdService {

    ADSERVICES m_Name;
    LinearLayout bannerLayout = null;
    AdServiceListener listener = null;
    private Timer timer;
    private View adView;
    /**
     * The layout size is read once in the constructor and stays 0 if the layout has not been
     * measured yet.
     */
    int bannerWidth  = 0;
    int bannerHeight = 0;
    
    int requestsSuccessCount = 0; //api request success count
    int requestsFailCount = 0; //api request fail count
    int impressionsCount = 0;
    int focusChange = 0;

    /**
     * layout must be non-null, because its width and height are read here.
     */
    protected AdService(ADSERVICES name, AdServiceListener adListener,
                        LinearLayout layout) {
        m_Name = name;
        Log.d("ADSystem", "AdService constructing: " + m_Name);

        listener = adListener;
        bannerLayout = layout;
        bannerWidth = layout.getWidth();
        bannerHeight = layout.getHeight();
        adView = null;
        this.timer = new Timer();
    }

    /**
     * Does nothing by default; AdMojiva and AdTapjoy override it to request a new ad.
     */
    public void RefreshAd() {
    	
    }
    
    /**
     * Replaces the banner view. A different old view is removed later on the UI thread, but adView
     * is reassigned now, so the posted runnable removes the old view it was given.
     */
    protected void setView(View view) {
        // A null view skips the removal but still reaches the assignment below.
        if (view != null) {
            if ((adView != null) && !adView.equals(view)) {
                final View oldView = adView;
                bannerLayout.post(new Runnable() {
                    @Override
                    public void run() {

                        // bannerLayout is checked again because this runnable runs later, on the
                        // UI thread.
                        if (bannerLayout != null) {
                            for (int i = 0; i < bannerLayout.getChildCount(); i++) {
                                if (bannerLayout.getChildAt(i).equals(oldView)) {
                                    Log.d("ADSystem", m_Name + " Removing old view from bannerLayout");
                                    try {
                                        bannerLayout.removeViewAt(i);
                                    } catch (Exception e) {
                                        Log.e("ADSystem", m_Name + " " + e.getMessage());
                                    }
                                }

                            }

                        } else {
                            Log.e("ADSystem", m_Name + " bannerLayout null!");
                        }
                    }
                });
            }
        }
        adView = view;
    	// Only MOJIVA and MATOMY get a focus listener, and any focus change, gained or lost, is
    	// reported as onShowAdScreen.
    	if (m_Name == ADSERVICES.MOJIVA || m_Name == ADSERVICES.MATOMY) {
			adView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					Log.d("ADSystem", m_Name + "  focus changed: " + String.valueOf(hasFocus));
					listener.onShowAdScreen(m_Name);
				}
			});
    		
    	}
    }

    protected View getView() {
        return adView;
    }

    public ADSERVICES getName() {
        return m_Name;

    }

    /**
     * Acts only when the layout exists and is already VISIBLE. It never makes the layout visible
     * itself, so a layout set GONE by HideBanner stays hidden here.
     */
    public void ShowBanner() {
        if ((bannerLayout != null) && (bannerLayout.getVisibility() == View.VISIBLE)) {
            Log.d("ADSystem", m_Name + " ShowBanner");
            // ShowBannerImpl runs at once, before the runnable below, so a runnable it posts
            // (AdTapjoy's AttachView) is queued ahead of this one.
            ShowBannerImpl();
            // show layout set it all to visible
            bannerLayout.post(new Runnable() {
                @Override
                public void run() {

                    if (adView != null) {
                        // Bringing both the layout and the view to the front puts the banner above
                        // sibling views.
                        bannerLayout.bringToFront();
                        adView.setVisibility(View.VISIBLE);
                        adView.bringToFront();
                        adView.refreshDrawableState();
                    } else {
                        Log.d("ADSystem", m_Name + " adView null");
                    }

                }
            });

        } else if (bannerLayout.getVisibility() != View.VISIBLE){
            Log.d("ADSystem", m_Name + " bannerLayout is INVISIBLE");
        } else {
            Log.e("ADSystem", m_Name + "AdService ShowBanner error layout = null");
        }
    }

    /**
     * The layout and view are hidden in a posted runnable, while HideBannerImpl runs at once,
     * before that runnable.
     */
    public void HideBanner() {
        if (bannerLayout != null) {
            Log.d("ADSystem", m_Name + " HideBanner");
            bannerLayout.post(new Runnable() {
                @Override
                public void run() {
                    bannerLayout.setVisibility(View.GONE);

                    if (adView != null) {
                        adView.setVisibility(View.GONE);
                    }
                }
            });
            HideBannerImpl();

        } else {
            Log.e("ADSystem", m_Name + "AdService ShowBanner error layout = null");
        }
    }

    protected abstract void ShowBannerImpl();

    protected abstract void HideBannerImpl();

    /**
     * Posts UI-thread work that hides every child except adView, then adds adView if it is not a
     * child yet. Example: children [A, adView] leaves A GONE and adds nothing; children [A] with a
     * new adView hides A and appends adView.
     */
    public void AttachView() {
        bannerLayout.post(new Runnable() {
            @Override
            public void run() {
                boolean attached = false;
                for (int i = 0; i < bannerLayout.getChildCount(); i++) {
                    if (bannerLayout.getChildAt(i).equals(adView)){
                        attached = true;
                        Log.d("ADSystem", m_Name + " bannerLayout contains this view");
                    } else {
                        bannerLayout.getChildAt(i).setVisibility(View.GONE);
                    }
                }
                if ((adView != null) && !attached) {
                    try {
                        bannerLayout.addView(adView);
                    } catch (Exception e) {
                        Log.e("ADSystem l:155", m_Name + " cant attach view");
                    }
                    Log.d("ADSystem", m_Name + " adding view to bannerLayout");
                }
            }
        });
    }

    /**
     * Does nothing here, and no subclass shown overrides it.
     */
    public void UpdateLocation(Location location) {

    }

    /**
     * Only logs; AdTapjoy's override calls this and adds nothing.
     */
    public void ShowFeatureApp() {
        Log.d("ADSystem", m_Name + " Show Feature App");
    }


}
