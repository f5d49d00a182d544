// Stand-in for the Millennial Media SDK's MMAdView (not served by Maven Central): a placeholder banner whose request always succeeds.
package com.millennialmedia.android;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

public class MMAdView extends TextView implements MMAd {
	private String apid;
	private RequestListener listener;

	public MMAdView(Activity activity) {
		super(activity);
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.rgb(0, 150, 70));
		setTextColor(Color.WHITE);
		setText("Millennial");
	}

	public void setApid(String apid) {
		this.apid = apid;
	}

	// Sizes come in dp.
	@Override
	public void setWidth(int dp) {
		super.setWidth((int) (dp * getResources().getDisplayMetrics().density));
	}

	@Override
	public void setHeight(int dp) {
		super.setHeight((int) (dp * getResources().getDisplayMetrics().density));
	}

	// The stand-in request carries nothing to keep.
	public void setMMRequest(MMRequest request) {
	}

	public void setListener(RequestListener listener) {
		this.listener = listener;
	}

	public void getAd() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener == null)
					return;
				if (apid == null)
					listener.requestFailed(MMAdView.this, new MMException("no apid"));
				else
					listener.requestCompleted(MMAdView.this);
			}
		});
	}
}
