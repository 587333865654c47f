package com.um.walking.util;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * MD5 for the request signatures, AES (ECB, PKCS5 padding) for the args of every request; the
 * server decrypts with the same key.
 */
public class EncryptorUtil {
	/**
	 * Must stay 16, 24 or 32 bytes long, the sizes AES takes, and equal the server's key.
	 * getBytes() uses the platform charset.
	 */
	private static final byte[] KEY = "UmWalkingAssist!".getBytes();

	public static String MD5(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Two lowercase hex digits per byte, so the result is always 32 characters.
				sb.append(String.format("%02x", b & 0xFF));
			}
			return sb.toString();
		} catch (Exception e) {
			// Unchecked, so callers need no try.
			throw new IllegalStateException(e);
		}
	}

	public static byte[] AES(String str) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
			return cipher.doFinal(str.getBytes("UTF-8"));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
