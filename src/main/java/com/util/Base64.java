package com.util;

/**
 * Base64 encoding of binary data (images sent in form fields).
 */
public class Base64 {

	/**
	 * Encodes the bytes as standard Base64 text, without line breaks
	 * @param source the bytes to encode
	 * @return the Base64 text
	 */
	public static String encodeBytes(byte[] source) {
		// NO_WRAP gives one unbroken line, so the text fits a single form field.
		return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
	}
}
