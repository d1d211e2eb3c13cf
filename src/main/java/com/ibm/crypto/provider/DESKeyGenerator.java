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

	protected void engineInit(SecureRandom securerandom)
	{
		random = securerandom;
	}

	protected void engineInit(AlgorithmParameterSpec algorithmparameterspec, SecureRandom securerandom) throws InvalidAlgorithmParameterException
	{
		throw new InvalidAlgorithmParameterException(strings[1]);
	}

	protected void engineInit(int i, SecureRandom securerandom)
	{
		if(i != 56)
			throw new InvalidParameterException(strings[0]);
		this.engineInit(securerandom);
	}

	protected SecretKey engineGenerateKey()
	{
		DESKey deskey = null;
		if(random == null)
			try {
				random = SecureRandom.getInstance(strings[3]);
			}
		catch(NoSuchAlgorithmException _ex) {
			random = new SecureRandom();
		}
		try
		{
			byte abyte0[] = new byte[8];
			do
			{
				random.nextBytes(abyte0);
				setOddParity(abyte0, 0);
			} while(DESKeySpec.isWeak(abyte0, 0));
			deskey = new DESKey(abyte0);
		}
		catch(InvalidKeyException _ex) { }
		return deskey;
	}

	static void setOddParity(byte abyte0[], int i)
	{
		if(abyte0 == null)
			return;
		for(int j = 0; j < 8; j++)
		{
			int k = abyte0[i] & 0xfe;
			k |= 0x1 & Integer.bitCount(k) ^ 1;
			abyte0[i++] = (byte)k;
		}

	}
}
