package com.obvovel.AdSystem;

/**
 * Standard Base64, as the ad server and the stored events expect it.
 */
public class Base64 {

	/**
	 * The basic encoder: padded with '=', and no line breaks.
	 */
	public static String encode(byte[] source) {
		return java.util.Base64.getEncoder().encodeToString(source);
	}

	/**
	 * Malformed input comes out as the checked Base64DecoderException, never as
	 * IllegalArgumentException.
	 */
	public static byte[] decode(String s) throws Base64DecoderException {
		try {
			return java.util.Base64.getDecoder().decode(s);
		} catch (IllegalArgumentException e) {
			throw new Base64DecoderException(e.getMessage());
		}
	}
}
