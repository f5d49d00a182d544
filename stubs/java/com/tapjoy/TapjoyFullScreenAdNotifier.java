// Stand-in for the Tapjoy SDK's TapjoyFullScreenAdNotifier (not served by Maven Central): full-screen ad load callbacks.
package com.tapjoy;

public interface TapjoyFullScreenAdNotifier {
	void getFullScreenAdResponse();
	void getFullScreenAdResponseFailed(int error);
}
