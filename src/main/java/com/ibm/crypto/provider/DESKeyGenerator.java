/*
 * Generates random single-DES keys for the JCE KeyGenerator service. The random field stays null
 * until an engineInit overload supplies a source. If none was supplied, engineGenerateKey creates
 * one on first use and keeps it for later keys. Each key is 8 random bytes forced to odd parity
 * and redrawn until DESKeySpec no longer reports it as weak. DESedeKey also calls setOddParity to
 * fix each of its three 8-byte parts.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.DESKeySpec;

public final class DESKeyGenerator extends KeyGeneratorSpi
{
	/**
	 * Source of key bytes. Null means engineGenerateKey chooses one lazily.
	 */
	private SecureRandom random;
	private static final String strings[];
	static 
	{
		// Message strings are stored XOR-masked and unmasked here at class load.
		String encoded[] = { "", "", "", "" };
		strings = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++)
		{
			char chars[] = encoded[i].toCharArray();
			for (int j = 0; j < chars.length; j++)
			{
				int mask;
				switch (j % 5)
				{
				case 0: mask = 118; break;
				case 1: mask = 88; break;
				case 2: mask = 38; break;
				case 3: mask = 85; break;
				default: mask = 46; break;
				}
				chars[j] = (char) (chars[j] ^ mask);
			}
			strings[i] = new String(chars).intern();
		}
	}

	public DESKeyGenerator()
	{
		random = null;

		if(IBMJCE.isVerified(getClass()))
			return;
		else
			throw new SecurityException(strings[2]);
	}

	protected void engineInit(SecureRandom random)
	{
		this.random = random;
	}

	protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException
	{
		// Initialisation from a parameter spec is never supported, so every call throws.
		throw new InvalidAlgorithmParameterException(strings[1]);
	}

	protected void engineInit(int keySize, SecureRandom random)
	{
		// Only 56, the effective DES strength in bits, is accepted. For example, 64, the full
		// 8-byte length, is rejected.
		if(keySize != 56)
			throw new InvalidParameterException(strings[0]);
		this.engineInit(random);
	}

	protected SecretKey engineGenerateKey()
	{
		DESKey deskey = null;
		if(random == null)
			try {
				// The named algorithm is tried first. If no provider offers it, the platform
				// default SecureRandom is used instead.
				random = SecureRandom.getInstance(strings[3]);
			}
		catch(NoSuchAlgorithmException _ex) {
			random = new SecureRandom();
		}
		try
		{
			byte keyBytes[] = new byte[8];
			// Parity is set before the weak-key test because DESKeySpec.isWeak compares against
			// the parity-correct weak and semi-weak values. A weak draw is discarded and redrawn.
			do
			{
				random.nextBytes(keyBytes);
				setOddParity(keyBytes, 0);
			} while(DESKeySpec.isWeak(keyBytes, 0));
			deskey = new DESKey(keyBytes);
		}
		catch(InvalidKeyException _ex) { }
		return deskey;
	}

	/**
	 * Forces each of the 8 bytes starting at offset to odd parity. It keeps the top 7 bits and
	 * sets bit 0 so that the byte's total count of one bits is odd. A null array is left
	 * untouched.
	 */
	static void setOddParity(byte key[], int offset)
	{
		if(key == null)
			return;
		// The caller must leave at least 8 bytes after offset, or the indexing fails.
		for(int j = 0; j < 8; j++)
		{
			int k = key[offset] & 0xfe;
			// Because & binds tighter than ^, this is (bitCount & 1) ^ 1: 1 when the upper seven
			// bits hold an even count, else 0. Example: 0x00 becomes 0x01, while 0x03 keeps 0x02,
			// which has one bit, so it stays 0x02.
			k |= 0x1 & Integer.bitCount(k) ^ 1;
			key[offset++] = (byte)k;
		}

	}
}
