/*
 * Holds a 24-byte triple-DES key as a JCE SecretKey. The constructors copy 24 bytes from the input
 * at an offset. They then force odd parity on each 8-byte third through
 * DESKeyGenerator.setOddParity, so the stored low bits may differ from the input. getEncoded hands
 * out copies, and equals compares raw bytes with any SecretKey carrying either of two accepted
 * algorithm names. finalize zeroes the key.
 */
package com.ibm.crypto.provider;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.security.InvalidKeyException;
import java.util.Arrays;

import javax.crypto.SecretKey;

class DESedeKey implements SecretKey
{
	static final long serialVersionUID = -7197786037005065777L;
	/**
	 * Exactly 24 bytes once constructed, with parity already fixed.
	 */
	private byte key[];
	private static final String strings[];
	static 
	{
		// Message strings are stored XOR-masked and unmasked here at class load.
		String encoded[] = { "", "", "", "", "" };
		strings = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++)
		{
			char chars[] = encoded[i].toCharArray();
			for (int j = 0; j < chars.length; j++)
			{
				int mask;
				switch (j % 5)
				{
				case 0: mask = 24; break;
				case 1: mask = 49; break;
				case 2: mask = 65; break;
				case 3: mask = 60; break;
				default: mask = 63; break;
				}
				chars[j] = (char) (chars[j] ^ mask);
			}
			strings[i] = new String(chars).intern();
		}
	}

	DESedeKey(byte input[]) throws InvalidKeyException
	{
		this(input, 0);
	}

	DESedeKey(byte input[], int offset) throws InvalidKeyException
	{
		// At least 24 bytes must remain after offset. For example, a 30-byte array passes with
		// offset 6 but fails with offset 7. Only the first 24 of those bytes are copied.
		if(input == null || input.length - offset < 24)
			throw new InvalidKeyException(strings[0]);
		key = new byte[24];
		System.arraycopy(input, offset, key, 0, 24);
		DESKeyGenerator.setOddParity(key, 0);
		DESKeyGenerator.setOddParity(key, 8);
		DESKeyGenerator.setOddParity(key, 16);
	}

	public synchronized byte[] getEncoded()
	{
		return key.clone();
	}

	public String getAlgorithm()
	{
		return strings[2];
	}

	public String getFormat()
	{
		return strings[3];
	}

	public int hashCode()
	{
		int sum = 0;
		// The loop starts at index 1, so byte 0 never affects the hash. Every other signed byte is
		// weighted by its index, and the sum is then mixed with a constant string's hash.
		for(int j = 1; j < key.length; j++)
			sum += key[j] * j;

		sum ^= strings[4].hashCode();
		return sum;
	}

	public boolean equals(Object obj)
	{
		if(this == obj)
			return true;
		if(!(obj instanceof SecretKey))
			return false;
		String algorithm = ((SecretKey)obj).getAlgorithm();
		// Either of two algorithm names is accepted, ignoring case.
		if(!algorithm.equalsIgnoreCase(strings[2]) && !algorithm.equalsIgnoreCase(strings[1]))
			return false;
		byte encoded[] = ((SecretKey)obj).getEncoded();
		boolean result = Arrays.equals(key, encoded);
		// The array returned by the other key is zeroed after the comparison so its key material
		// does not linger.
		Arrays.fill(encoded, (byte)0);
		return result;
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		// Replaces the array from default deserialization with a private copy, so the field no
		// longer shares that array instance.
		key = key.clone();
	}

	protected void finalize()
	{
		// The null check covers an object whose constructor threw before the array was assigned.
		if(key != null)
		{
			Arrays.fill(key, (byte)0);
			key = null;
		}
	}

}
