// Stand-in for the Tapjoy SDK's TapjoySpendPointsNotifier (not served by Maven Central): spend callbacks.
package com.tapjoy;

public interface TapjoySpendPointsNotifier {
	void getSpendPointsResponse(String currencyName, int pointTotal);
	void getSpendPointsResponseFailed(String error);
}
