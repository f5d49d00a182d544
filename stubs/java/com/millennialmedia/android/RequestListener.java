// Stand-in for the Millennial Media SDK's RequestListener (not served by Maven Central): the callbacks AdMillennial overrides.
package com.millennialmedia.android;

public interface RequestListener {
	void requestCompleted(MMAd ad);
	void requestFailed(MMAd ad, MMException e);
	void MMAdOverlayLaunched(MMAd ad);
	void MMAdOverlayClosed(MMAd ad);
	void MMAdRequestIsCaching(MMAd ad);
	void onSingleTap(MMAd ad);
}
