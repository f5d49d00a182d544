// Stand-in for the Millennial Media SDK's MMException (not served by Maven Central).
package com.millennialmedia.android;

public class MMException extends Exception {
	public MMException(String message) {
		super(message);
	}
}
