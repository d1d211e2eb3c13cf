package com.ibm.crypto.provider;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.IvParameterSpec;

public final class DESParameters extends AlgorithmParametersSpi
{
	private byte iv[];
	private static final String strings[];
	static 
	{
		// Message strings are stored XOR-masked and unmasked here at class load.
		String encoded[] = { "", "", "", "", "", "", "" };
		strings = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++)
		{
			char chars[] = encoded[i].toCharArray();
			for (int j = 0; j < chars.length; j++)
			{
				int mask;
				switch (j % 5)
				{
				case 0: mask = 66; break;
				case 1: mask = 39; break;
				case 2: mask = 106; break;
				case 3: mask = 13; break;
				default: mask = 104; break;
				}
				chars[j] = (char) (chars[j] ^ mask);
			}
			strings[i] = new String(chars).intern();
		}
	}

	protected void engineInit(AlgorithmParameterSpec algorithmparameterspec) throws InvalidParameterSpecException
	{
		if (!(algorithmparameterspec instanceof IvParameterSpec))
			throw new InvalidParameterSpecException(strings[2]);
		byte[]  abyte0 = ((IvParameterSpec) algorithmparameterspec).getIV();
		if (abyte0.length != 8)
			throw new InvalidParameterSpecException(strings[5]);
		this.iv = (byte[]) abyte0.clone();
	}

	protected void engineInit(byte abyte0[]) throws IOException
	{
		DerInputStream derinputstream = null;
		try {
			derinputstream = new DerInputStream(abyte0);
		}
		catch (ArrayIndexOutOfBoundsException e) {
			throw new IOException(e.getMessage());
		}
		abyte0 = derinputstream.getOctetString();
		if(derinputstream.available() != 0)
			throw new IOException(strings[6]);
		if(abyte0.length != 8)
			throw new IOException(strings[5]);
		this.iv = abyte0;
	}

	protected void engineInit(byte abyte0[], String s) throws IOException
	{
		engineInit(abyte0);
	}

	protected AlgorithmParameterSpec engineGetParameterSpec(Class class1) throws InvalidParameterSpecException
	{
		AlgorithmParameterSpec algorithmparameterspec = null;
		try {
			Class class2 = Class.forName(strings[0]);
			if(!class2.isAssignableFrom(class1))
				throw new InvalidParameterSpecException(strings[2]);
			algorithmparameterspec = new IvParameterSpec(iv);
		}
		catch (ClassNotFoundException classnotfoundexception) {
			throw new InvalidParameterSpecException(strings[1] + classnotfoundexception.getMessage());
		}
		return algorithmparameterspec;
	}

	protected byte[] engineGetEncoded() throws IOException
	{
		DerOutputStream derOutputStream = new DerOutputStream();
		derOutputStream.putOctetString(iv);
		return derOutputStream.toByteArray();
	}

	protected byte[] engineGetEncoded(String s) throws IOException
	{
		return engineGetEncoded();
	}

	protected String engineToString()
	{
		String s1 = "";
		s1 = strings[4];
		HexDumpEncoder hexdumpencoder = new HexDumpEncoder();
		s1 += hexdumpencoder.encodeBuffer(iv);
		s1 += strings[3];
		return s1;
	}
}
