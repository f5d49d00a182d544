// Stand-in for the Tapjoy SDK's TapjoyViewNotifier (not served by Maven Central): view open/close callbacks.
package com.tapjoy;

public interface TapjoyViewNotifier {
	void viewWillOpen(int viewType);
	void viewDidOpen(int viewType);
	void viewWillClose(int viewType);
	void viewDidClose(int viewType);
}
