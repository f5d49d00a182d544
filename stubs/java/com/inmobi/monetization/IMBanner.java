// Stand-in for the InMobi SDK's IMBanner (not served by Maven Central): a placeholder banner whose load always succeeds.
package com.inmobi.monetization;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

public class IMBanner extends TextView {
	private IMBannerListener listener;

	public IMBanner(Activity activity, String appId, int slotSize) {
		super(activity);
		// Slot 11 is 728x90, 12 is 468x60, anything else 320x50 (dp).
		float density = activity.getResources().getDisplayMetrics().density;
		setWidth((int) (density * (slotSize == 11 ? 728 : slotSize == 12 ? 468 : 320)));
		setHeight((int) (density * (slotSize == 11 ? 90 : slotSize == 12 ? 60 : 50)));
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.rgb(0, 120, 200));
		setTextColor(Color.WHITE);
		setText("InMobi");
	}

	// No automatic refresh happens here, so the interval is not kept.
	public void setRefreshInterval(int seconds) {
	}

	public void setIMBannerListener(IMBannerListener listener) {
		this.listener = listener;
	}

	public void loadBanner() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null)
					listener.onBannerRequestSucceeded(IMBanner.this);
			}
		});
	}
}
