/*
 * Makes random secret keys for either of two accepted algorithm names, with a key size in bits
 * that defaults to 128 and an optional caller-supplied SecureRandom. generateKey creates a
 * SecureRandom on first use if none was set, fills keySize / 8 random bytes, and wraps them in an
 * ARCFOURSecretKey.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.SecretKey;

final class RandomKeyHolder {
	private int keySize;
	private java.security.SecureRandom random;
	private String algorithm;
	private static final String[] strings;
	static {
		// decodes the XOR-masked string table
		String[] strArray = new String[5];
		for (int index = 0; index < strArray.length; index++) {
			char[] cArray = "".toCharArray();
			for (int pos = 0; pos < cArray.length; pos++) {
				int mask;
				switch (pos % 5) {
					case 0: {
						mask = 100;
						break;
					}
					case 1: {
						mask = 82;
						break;
					}
					case 2: {
						mask = 115;
						break;
					}
					case 3: {
						mask = 49;
						break;
					}
					default: {
						mask = 24;
					}
				}
				cArray[pos] = (char)(cArray[pos] ^ mask);
			}
			strArray[index] = new String(cArray).intern();
		}
		strings = strArray;
	}

	RandomKeyHolder(String name) {
		keySize = 128;
		random = null;
		algorithm = null;
		// Any name other than the two accepted ones fails at construction, so algorithm is never
		// null afterwards.
		if (name.equals(strings[3]) || name.equals(strings[0])) {
			algorithm = name;
			return;
		}
		throw new InvalidParameterException(
				strings[2] + name);
	}

	protected void setRandom(java.security.SecureRandom secureRandom) {
		random = secureRandom;
	}

	/**
	 * Only a negative size is rejected; zero is accepted and yields an empty byte array in
	 * generateKey.
	 */
	protected void init(int size, java.security.SecureRandom secureRandom) {
		if (size < 0) {
			throw new InvalidParameterException(
					strings[4]);
		}
		keySize = size;
		setRandom(secureRandom);
	}

	protected SecretKey generateKey() {
		if (random == null) {
			try {
				// Tries the generator named by strings[1] first and falls back to the platform
				// default if it is unavailable; the result is kept for later calls.
				random = java.security.SecureRandom.getInstance(strings[1]);
			} catch (NoSuchAlgorithmException noSuchAlgorithmException) {
				random = new java.security.SecureRandom();
			}
		}
		// Integer division drops leftover bits, so a size of 100 gives 12 bytes and 128 gives 16.
		byte[] keyBytes = new byte[keySize / 8];
		random.nextBytes(keyBytes);
		SecretKey key = null;
		try {
			if (algorithm.equals(strings[0])) {
				key = new ARCFOURSecretKey(keyBytes);
			} else {
				key = new ARCFOURSecretKey(keyBytes);
			}
		} catch (InvalidKeyException invalidKeyException) {
			// an invalid key length leaves the result null
		}
		return key;
	}
}
