/*
 * Turns text into the lowercase hex SHA-256 digest of its UTF-8 bytes, a 64-character string, and
 * rethrows either checked exception as IllegalStateException.
 */
package com.brasavex;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hex digest used to sign requests (see AppUtils.buildSignature).
 */
public class Hasher {

	public static String hash(String text) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			StringBuilder sb = new StringBuilder();
			for (byte b : digest.digest(text.getBytes("UTF-8"))) {
				// Formatter prints a negative byte as its unsigned value, so -1 gives ff and every
				// byte takes exactly two digits.
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
