package com.rentetra.android.loginbox.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES cipher for the taplet files and the bundled scripts. The key and IV are derived from the given
 * secret, so the same secret and text always give the same output, which is hex text on one line.
 * Plain Java only: the build's Ant task runs it too.
 */
public class Security {

	/**
	 * CBC with a fixed IV, so equal text gives equal output. PKCS5 pads to 16-byte blocks: 5 bytes
	 * of text give 16 bytes, or 32 hex digits, and exactly 16 bytes give 32 bytes, or 64 hex
	 * digits.
	 */
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

	/** Key of the scripts under assets/script, encrypted at build time by EncryptClassesUtil. */
	private static final String JS_KEY = "LoginBox.script.key";

	private SecretKeySpec key;
	private IvParameterSpec iv;

	public Security(String secret) {
		try {
			byte[] secretBytes = secret.getBytes(StandardCharsets.UTF_8);
			// SHA-256 gives 32 bytes, so the key is AES-256; MD5 gives 16 bytes, the block size
			// the IV must have.
			key = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(secretBytes), "AES");
			iv = new IvParameterSpec(MessageDigest.getInstance("MD5").digest(secretBytes));
		} catch (Exception e) {
			// Every Java runtime must provide SHA-256 and MD5, so this is reached only on a null
			// secret.
			throw new IllegalStateException(e);
		}
	}

	public static String getJSKey() {
		return JS_KEY;
	}

	/**
	 * @return the encrypted text as hex, or null when it can't be encrypted
	 */
	public String encrypt(String plainText) {
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, key, iv);
			byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder(encrypted.length * 2);
			for (byte b : encrypted) {
				// Two lowercase hex digits per byte, high nibble first: 0x0F gives "0f" and -1
				// gives "ff".
				hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
			}
			return hex.toString();
		} catch (Exception e) {
			// Null plain text ends up here too, and also yields null.
			return null;
		}
	}

	/**
	 * @return the plain text, or null when the hex text doesn't decrypt with this secret
	 */
	public String decrypt(String encryptedText) {
		try {
			// Two hex digits per byte, so an odd last digit is dropped; a pair that isn't hex
			// throws, which gives null.
			byte[] encrypted = new byte[encryptedText.length() / 2];
			for (int i = 0; i < encrypted.length; i++) {
				encrypted[i] = (byte) Integer.parseInt(encryptedText.substring(2 * i, 2 * i + 2), 16);
			}
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, key, iv);
			return new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}
}
