package com.ibm.crypto.provider;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.security.InvalidKeyException;
import java.util.Arrays;

import javax.crypto.SecretKey;

class DESedeKey implements SecretKey
{
	static final long serialVersionUID = -7197786037005065777L;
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

	DESedeKey(byte abyte0[]) throws InvalidKeyException
	{
		this(abyte0, 0);
	}

	DESedeKey(byte abyte0[], int i) throws InvalidKeyException
	{
		if(abyte0 == null || abyte0.length - i < 24)
			throw new InvalidKeyException(strings[0]);
		key = new byte[24];
		System.arraycopy(abyte0, i, key, 0, 24);
		DESKeyGenerator.setOddParity(key, 0);
		DESKeyGenerator.setOddParity(key, 8);
		DESKeyGenerator.setOddParity(key, 16);
	}

	public synchronized byte[] getEncoded()
	{
		return (byte[]) key.clone();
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
		int i = 0;
		for(int j = 1; j < key.length; j++)
			i += key[j] * j;

		i ^= strings[4].hashCode();
		return i;
	}

	public boolean equals(Object obj)
	{
		if(this == obj)
			return true;
		if(!(obj instanceof SecretKey))
			return false;
		String s = ((SecretKey)obj).getAlgorithm();
		if(!s.equalsIgnoreCase(strings[2]) && !s.equalsIgnoreCase(strings[1]))
			return false;
		byte abyte0[] = ((SecretKey)obj).getEncoded();
		boolean flag = Arrays.equals(key, abyte0);
		Arrays.fill(abyte0, (byte)0);
		return flag;
	}

	private void readObject(ObjectInputStream objectinputstream) throws IOException, ClassNotFoundException
	{
		objectinputstream.defaultReadObject();
		key = (byte[])key.clone();
	}

	protected void finalize()
	{
		if(key != null)
		{
			Arrays.fill(key, (byte)0);
			key = null;
		}
	}

}
