/*
 * Converts between DES key objects and DESKeySpec key material for the JCE SecretKeyFactory
 * service. engineGetKeySpec exports a key's encoded bytes into a DESKeySpec. engineGenerateSecret
 * builds a DESKey from such a spec. engineTranslateKey chains the two to turn a foreign key with a
 * matching algorithm and format into a DESKey. Instances can only be created when
 * IBMJCE.isVerified accepts the class.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.DESKeySpec;

public final class DESKeyFactory extends SecretKeyFactorySpi
{
	private static final String strings[];
	static 
	{
		// Message strings are stored XOR-masked and unmasked here at class load.
		String encoded[] = { "", "", "", "", "", "", "", "", "" };
		strings = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++)
		{
			char chars[] = encoded[i].toCharArray();
			for (int j = 0; j < chars.length; j++)
			{
				int mask;
				switch (j % 5)
				{
				case 0: mask = 22; break;
				case 1: mask = 91; break;
				case 2: mask = 63; break;
				case 3: mask = 54; break;
				default: mask = 113; break;
				}
				chars[j] = (char) (chars[j] ^ mask);
			}
			strings[i] = new String(chars).intern();
		}
	}

	public DESKeyFactory()
	{

		if(IBMJCE.isVerified(getClass()))
			return;
		else
			throw new SecurityException(strings[8]);
	}

	protected SecretKey engineGenerateSecret(KeySpec keyspec) throws InvalidKeySpecException
	{
		SecretKey secretkey = null;
		// Any other spec type, or null, is rejected with strings[2]. A DESKeySpec's key bytes are
		// passed straight to the DESKey constructor.
		if(keyspec != null && keyspec instanceof DESKeySpec)
			try
		{
				DESKeySpec deskeyspec = (DESKeySpec)keyspec;
				secretkey = new DESKey(deskeyspec.getKey());
		}
		catch(InvalidKeyException _ex) { }
		else
			throw new InvalidKeySpecException(strings[2]);
		return secretkey;
	}

	protected KeySpec engineGetKeySpec(SecretKey secretkey, Class keySpec) throws InvalidKeySpecException
	{
		try
		{
			// The key must report strings[3] as its algorithm and strings[5] as its format, both
			// compared case-insensitively. Anything else, including null, goes to the generic
			// rejection below.
			if(secretkey != null && (secretkey instanceof SecretKey) && secretkey.getAlgorithm().equalsIgnoreCase(strings[3]) && secretkey.getFormat().equalsIgnoreCase(strings[5]))
			{
				Class desKeySpecClass = Class.forName(strings[6]);
				// The requested class must be the class named by strings[6] or a subclass of it. A
				// null request is rejected rather than given a default.
				if(keySpec == null || !desKeySpecClass.isAssignableFrom(keySpec))
					throw new InvalidKeySpecException(strings[2]);

				// DESKeySpec reads the first 8 bytes of the encoding and throws
				// InvalidKeyException when fewer are present, which the catch below turns into
				// InvalidKeySpecException.
				return new DESKeySpec(secretkey.getEncoded());
			}
			else
			{
				throw new InvalidKeySpecException(strings[0]);
			}
		}
		catch(InvalidKeyException _ex)
		{
			throw new InvalidKeySpecException(strings[1]);
		}
		catch(ClassNotFoundException e)
		{
			throw new InvalidKeySpecException(strings[4] + e.getMessage());
		}
	}

	protected SecretKey engineTranslateKey(SecretKey secretkey) throws InvalidKeyException
	{
		try
		{
			if(secretkey == null || !secretkey.getAlgorithm().equalsIgnoreCase(strings[3]) || !secretkey.getFormat().equalsIgnoreCase(strings[5]))
				throw new InvalidKeyException(strings[0]);
			// A DESKey is already in this provider's form, so it is returned as is. Other
			// implementations are rebuilt by exporting their bytes through engineGetKeySpec and
			// feeding that spec to engineGenerateSecret.
			if(secretkey instanceof DESKey)
			{
				return secretkey;
			}
			else
			{
				KeySpec keyspec = engineGetKeySpec(secretkey, DESKeySpec.class);
				return engineGenerateSecret(keyspec);
			}
		}
		catch(InvalidKeySpecException _ex)
		{
			// Every spec failure in that round trip surfaces as one InvalidKeyException with a
			// single message, so the caller cannot tell which step failed.
			throw new InvalidKeyException(strings[7]);
		}
	}
}
