// Stand-in for the Chartboost SDK's CBError (not served by Maven Central): the load error passed to the delegate.
package com.chartboost.sdk.Model;

public class CBError {
	public enum CBImpressionError {
		/**
		 * The SDK has more error values.
		 */
		SESSION_NOT_STARTED
	}
}
