/*
 * Holds the 8-byte initialization vector for DES under the JCE AlgorithmParameters service. The IV
 * enters from an IvParameterSpec or from a DER OCTET STRING encoding. It leaves the same two ways,
 * through engineGetParameterSpec and engineGetEncoded, so an encoding produced here reads back
 * through engineInit(byte[]). The format arguments are ignored and the DER form is always used.
 */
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
	/**
	 * The IV, null until an engineInit overload succeeds and exactly 8 bytes after that.
	 */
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

	protected void engineInit(AlgorithmParameterSpec paramSpec) throws InvalidParameterSpecException
	{
		// The instanceof test also rejects null, so a null spec gets the same message as a wrong
		// type.
		if (!(paramSpec instanceof IvParameterSpec))
			throw new InvalidParameterSpecException(strings[2]);
		byte[]  newIv = ((IvParameterSpec) paramSpec).getIV();
		if (newIv.length != 8)
			throw new InvalidParameterSpecException(strings[5]);
		this.iv = newIv.clone();
	}

	protected void engineInit(byte params[]) throws IOException
	{
		DerInputStream in = null;
		try {
			in = new DerInputStream(params);
		}
		catch (ArrayIndexOutOfBoundsException e) {
			// A malformed buffer that makes DerInputStream index past its end is reported as an
			// IOException, the only checked exception this method declares.
			throw new IOException(e.getMessage());
		}
		// The whole buffer must be one OCTET STRING. Tag 0x04, length 0x08 and eight IV bytes is
		// accepted. Any byte after that string trips the available() check, and a 16-byte value
		// fails the length check.
		params = in.getOctetString();
		if(in.available() != 0)
			throw new IOException(strings[6]);
		if(params.length != 8)
			throw new IOException(strings[5]);
		this.iv = params;
	}

	protected void engineInit(byte params[], String format) throws IOException
	{
		engineInit(params);
	}

	protected AlgorithmParameterSpec engineGetParameterSpec(Class paramSpec) throws InvalidParameterSpecException
	{
		AlgorithmParameterSpec spec = null;
		try {
			// The accepted spec type is resolved by name from strings[0]. The requested class must
			// be that class or a subclass of it, or the request is refused.
			Class ivSpecClass = Class.forName(strings[0]);
			if(!ivSpecClass.isAssignableFrom(paramSpec))
				throw new InvalidParameterSpecException(strings[2]);
			spec = new IvParameterSpec(iv);
		}
		catch (ClassNotFoundException e) {
			throw new InvalidParameterSpecException(strings[1] + e.getMessage());
		}
		return spec;
	}

	protected byte[] engineGetEncoded() throws IOException
	{
		DerOutputStream derOutputStream = new DerOutputStream();
		// Writes the IV as a single DER OCTET STRING, the form that engineInit(byte[]) parses.
		derOutputStream.putOctetString(iv);
		return derOutputStream.toByteArray();
	}

	protected byte[] engineGetEncoded(String format) throws IOException
	{
		return engineGetEncoded();
	}

	protected String engineToString()
	{
		// The hex dump of the IV is framed between two message strings.
		String text = strings[4];
		HexDumpEncoder hexdumpencoder = new HexDumpEncoder();
		text += hexdumpencoder.encodeBuffer(iv);
		text += strings[3];
		return text;
	}
}
