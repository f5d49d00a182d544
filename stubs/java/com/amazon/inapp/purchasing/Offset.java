// Stand-in for the Amazon In-App Purchasing SDK's Offset (old com.amazon.inapp.purchasing SDK, not served): a position in the purchase updates.
package com.amazon.inapp.purchasing;

public class Offset {
	public static final Offset BEGINNING = new Offset("BEGINNING");

	private final String value;

	private Offset(String value) {
		this.value = value;
	}

	public static Offset fromString(String value) {
		return new Offset(value);
	}

	@Override
	public String toString() {
		return value;
	}
}
