/*
 * Encrypts and decrypts byte arrays with a Java Cipher, defaulting to AES in ECB mode without
 * padding when the key, key algorithm or cipher name is null. encrypt zero-fills its input up to a
 * multiple of 16 bytes before the cipher runs, but decrypt passes its input through unchanged.
 * Both methods log any exception and return null instead of throwing.
 */
package com.norrarix.fobobridge.dialogs;

import android.util.Log;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {
	public static final byte[] DEFAULT_KEY = new byte[] { 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00 };

	/**
	 * With the default NoPadding transformation, value must be a whole number of 16-byte blocks;
	 * otherwise doFinal throws and null is returned.
	 */
	public static byte[] decrypt(byte[] key, String keyAlias,
			String cipherAlias, byte[] value) {
		key = key == null ? DEFAULT_KEY : key;
		keyAlias = keyAlias == null ? "sha256" : keyAlias;
		cipherAlias = cipherAlias == null ? "AES/ECB/NoPadding" : cipherAlias;
		byte[] decrypted = null;

		try {

			SecretKeySpec skeySpec = new SecretKeySpec(key, keyAlias);
			Cipher cipher = Cipher.getInstance(cipherAlias);
			cipher.init(Cipher.DECRYPT_MODE, skeySpec);

			decrypted = cipher.doFinal(value);
		} catch (Exception ex) {
			Log.e("Decryption error", ex.toString());
		}
		return decrypted;
	}

	/**
	 * Pads with zeros because a new Java array starts zeroed; a 20-byte value becomes 20 + 16 - 4
	 * = 32 bytes, while 32 or 0 bytes come back as the same array.
	 */
	protected static byte[] padToBlock(byte[] value) {
		if (value.length % 16 != 0) {
			byte[] paddedValue = new byte[value.length + 16 - value.length % 16];
			System.arraycopy(value, 0, paddedValue, 0, value.length);
			return paddedValue;
		}
		return value;
	}

	public static byte[] encrypt(byte[] key, String keyAlias,
			String cipherAlias, byte[] value) {
		key = key == null ? DEFAULT_KEY : key;
		keyAlias = keyAlias == null ? "sha256" : keyAlias;
		cipherAlias = cipherAlias == null ? "AES/ECB/NoPadding" : cipherAlias;
		byte[] encrypted = null;
		try {
			SecretKeySpec key1 = new SecretKeySpec(key, keyAlias);
			Cipher cipher = Cipher.getInstance(cipherAlias);
			cipher.init(Cipher.ENCRYPT_MODE, key1);
			// Padding here lets callers pass any length under NoPadding; the decrypted result
			// keeps the trailing zero bytes.
			encrypted = cipher.doFinal(padToBlock(value));
		} catch (Exception ex) {
			Log.e("Encryption error", ex.toString());
		}

		return encrypted;
	}

}
