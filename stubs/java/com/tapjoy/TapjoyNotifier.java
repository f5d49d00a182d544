// Stand-in for the Tapjoy SDK's TapjoyNotifier (not served by Maven Central): points balance callbacks.
package com.tapjoy;

public interface TapjoyNotifier {
	void getUpdatePoints(String currencyName, int pointTotal);
	void getUpdatePointsFailed(String error);
}
