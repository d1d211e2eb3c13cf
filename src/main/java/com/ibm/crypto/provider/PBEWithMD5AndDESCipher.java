package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

//---------------------------------------------------------------------------

public final class PBEWithMD5AndDESCipher
extends CipherSpi
{
	protected DESCipher cipher;
	protected byte [] salt;
	protected int iterationCount = 10;

	private static final String [] stringTable;

	// The strings are stored XOR-encoded with a repeating five-character key
	static {
		String [] encoded = {
			"", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "",
		};
		stringTable = new String[encoded.length];
		for (int n = 0; n < encoded.length; ++n) {
			char [] chars = encoded[n].toCharArray();
			for (int k = 0; k < chars.length; ++k) {
				int mask;
				switch (k % 5) {
				case 0:
					mask = 116;
					break;
				case 1:
					mask = 117;
					break;
				case 2:
					mask = 51;
					break;
				case 3:
					mask = 124;
					break;
				default:
					mask = 124;
					break;
				}
				chars[k] = (char) (chars[k] ^ mask);
			}
			stringTable[n] = new String(chars).intern();
		}
	}


	public
	PBEWithMD5AndDESCipher () throws NoSuchAlgorithmException, NoSuchPaddingException {
		// Refuse creation unless the provider accepts this class
		if (!IBMJCE.isVerified(getClass()))
			throw new SecurityException(stringTable[16]);

		cipher = new DESCipher(stringTable[8], stringTable[15]);
	}


	/**
	 * Sets the algorithm mode.
	 * <P>
	 * @param mode					The algorithm mode.
	 * <P>
	 * @exception NoSuchAlgorithmException		if the requested algorithm mode is invalid.
	 * <P>
	 */
	protected void engineSetMode (String mode) throws NoSuchAlgorithmException {
		if (mode != null && !mode.equalsIgnoreCase(stringTable[8]))
			throw new NoSuchAlgorithmException(stringTable[9] + mode);
	}


	/**
	 * Sets the type of padding to the argument.
	 * <P>
	 * @param padding				The padding string.
	 * <P>
	 * @exception NoSuchPaddingException		if the requested padding method is invalid.
	 * <P>
	 */
	protected void engineSetPadding (String padding) throws NoSuchPaddingException {
		if (padding != null && !padding.equalsIgnoreCase(stringTable[15]))
			throw new NoSuchPaddingException(stringTable[17] + padding);
	}


	/**
	 * Returns the block size of this algorithm.
	 * <P>
	 * @return			The block size.
	 * <P>
	 */
	protected int engineGetBlockSize () {
		return cipher.engineGetBlockSize();
	}


	/**
	 * Returns the output buffer size needed for the given input length.
	 * <P>
	 * @param inputLen		The number of in bytes.
	 * <P>
	 * @return			The output buffer size.
	 * <P>
	 */
	protected int engineGetOutputSize (int inputLen) {
		return cipher.engineGetOutputSize(inputLen);
	}


	/**
	 * Returns the IV of the underlying DES cipher.
	 */
	protected byte [] engineGetIV () {
		return cipher.engineGetIV();
	}


	/**
	 * Gets the <code>AlgorithmParameters</code> built from the current salt
	 * and iteration count.
	 * <P>
	 * @return			The algorithm parameters used by the cipher, or null
	 * 				if no salt has been set.
	 * <P>
	 */
	protected AlgorithmParameters engineGetParameters () {
		if (salt == null)
			return null;

		PBEParameterSpec spec = new PBEParameterSpec(salt, iterationCount);
		try {
			AlgorithmParameters params = AlgorithmParameters.getInstance(stringTable[1], stringTable[2]);
			params.init(spec);
			return params;
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(stringTable[0]);
		} catch (InvalidParameterSpecException e) {
			throw new RuntimeException(spec.getClass() + stringTable[4]);
		} catch (NoSuchProviderException e) {
			throw new RuntimeException(stringTable[3]);
		}
	}


	/**
	 * Initializes the cipher with a key and a source of randomness.
	 * <P>
	 * @param opmode			The encryption/decryption mode.
	 * @param key				The key for the algorithm.
	 * @param random			A source of randomness.
	 * <P>
	 * @exception InvalidKeyException	if the given key is inappropriate for
	 * 					this cipher.
	 * <P>
	 */
	protected void engineInit (int opmode, Key key, SecureRandom random) throws InvalidKeyException {
		if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE)
			throw new InvalidKeyException(stringTable[6]);

		try {
			engineInit(opmode, key, (AlgorithmParameterSpec)null, random);
		} catch (InvalidAlgorithmParameterException error) {
			throw new RuntimeException(error.getMessage());
		}
	}


	/**
	 * Initializes the cipher with a key and a set of algorithm parameters.
	 * <P>
	 * @param opmode			The encryption/decryption mode.
	 * @param key				The key for the algorithm.
	 * @param random			A source of randomness.
	 * @param paramSpec			The set of algorithm parameters.
	 * <P>
	 * @exception InvalidKeyException		if the given key is inappropriate
	 * 						for this cipher.
	 * @exception InvalidAlgorithmParameterException
	 *						if the algorithm parameters are inappropriate
	 * 						for this cipher.
	 *
	 */
	protected void engineInit (int opmode, Key key, AlgorithmParameterSpec paramSpec, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
		if ((opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) && paramSpec == null)
			throw new InvalidAlgorithmParameterException(stringTable[6]);

		try {
			if (key == null || !key.getAlgorithm().toUpperCase().startsWith(stringTable[10]))
				throw new InvalidKeyException(stringTable[13]);

			if (paramSpec == null) {
				// Generate a random salt
				salt = new byte[8];
				random.nextBytes(salt);
			} else if (paramSpec instanceof PBEParameterSpec) {
				salt = ((PBEParameterSpec)paramSpec).getSalt();
				if (salt.length != 8)
					throw new InvalidAlgorithmParameterException(stringTable[11]);
				if (((PBEParameterSpec)paramSpec).getIterationCount() <= 0)
					throw new InvalidAlgorithmParameterException("Iteration count must be positive");
				iterationCount = ((PBEParameterSpec)paramSpec).getIterationCount();
			} else {
				throw new InvalidAlgorithmParameterException(stringTable[14]);
			}

			byte [] password = key.getEncoded();
			byte [] toBeHashed = new byte[password.length + salt.length];
			System.arraycopy(password, 0, toBeHashed, 0, password.length);
			Arrays.fill(password, (byte) 0);
			System.arraycopy(salt, 0, toBeHashed, password.length, salt.length);

			MessageDigest md5 = MessageDigest.getInstance(stringTable[12], stringTable[2]);
			byte [] baseKey = toBeHashed;
			for (int i = 0; i < iterationCount; ++i) {
				md5.update(baseKey);
				baseKey = md5.digest();
			}
			Arrays.fill(toBeHashed, (byte) 0);

			DESKey deskey = new DESKey(baseKey);
			// The IV is the second half of the digest
			IvParameterSpec desiv = new IvParameterSpec(baseKey, 8, 8);
			cipher.engineInit(opmode, deskey, desiv, random);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e.getMessage());
		} catch (NoSuchProviderException e) {
			throw new RuntimeException(e.getMessage());
		}
	}


	/**
	 * Initializes the cipher with a key and a set of algorithm parameters.
	 *
	 * @param opmode			The encryption/decryption mode.
	 * @param key				The key for the algorithm.
	 * @param random			A source of randomness.
	 * @param params			The set of algorithm parameters.
	 *
	 * @exception InvalidKeyException		if the given key is inappropriate
	 *						for this cipher.
	 * @exception InvalidAlgorithmParameterException
	 * 						if the algorithm parameters are inappropriate
	 *						for this cipher.
	 *
	 */
	protected void engineInit (int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
		PBEParameterSpec pbeSpec = null;

		try {
			if (params != null)
				pbeSpec = params.getParameterSpec(PBEParameterSpec.class);
		} catch (InvalidParameterSpecException e) {
			throw new InvalidAlgorithmParameterException(stringTable[5]);
		}
		engineInit(opmode, key, pbeSpec, random);
	}


	/**
	 * Continues a multiple-part encryption or decryption operation.
	 * <p>
	 * @param input				The input data.
	 * @param inOffset			The offset in 'in' where the input data starts.
	 * @param inLen				The input length.
	 * <p>
	 * @return			The new buffer with the result.
	 * <p>
	 */
	protected byte [] engineUpdate (byte [] input, int inOffset, int inLen) {
		return cipher.engineUpdate(input, inOffset, inLen);
	}


	/**
	 * Continues a multiple-part encryption or decryption operation.
	 * <p>
	 * @param input				The input data.
	 * @param inOffset			The offset in 'in' where the input data starts.
	 * @param inLen				The input length.
	 * @param output			The buffer for the result.
	 * @param outOffset			The offset in 'output' where the result is stored.
	 * <p>
	 * @return			The number of bytes stored in 'output'.
	 * <p>
	 * @exception ShortBufferException		 If the given output buffer is too small to hold
	 * 						the result.
	 * <p>
	 */
	protected int engineUpdate (byte [] input, int inOffset, int inLen, byte [] output, int outOffset) throws ShortBufferException {
		return cipher.engineUpdate(input, inOffset, inLen, output, outOffset);
	}


	/**
	 * Finishes a multiple-part encryption or decryption operation.
	 * <P>
	 * @param input				The input data.
	 * @param inOffset			The offset in 'input' where the input data starts.
	 * @param inLen				The input length.
	 * <P>
	 * @return			The new buffer with the result.
	 * <P>
	 * @exception IllegalBlockSizeException		if this cipher is a block cipher, no padding has
	 * 						been requested, and the length of this data
	 * 						with the length of previously buffered data
	 *						is not a multiple of block size.
	 *
	 * @exception BadPaddingException		if this cipher is in decryption mode, and (un)padding
	 *						has been requested, but the decrypted data is
	 * 						not bounded by the appropriate padding bytes.
	 *
	 */
	protected byte [] engineDoFinal (byte [] input, int inOffset, int inLen) throws IllegalBlockSizeException, BadPaddingException {
		return cipher.engineDoFinal(input, inOffset, inLen);
	}


	/**
	 * Finishes a multiple-part encryption or decryption operation.
	 * <P>
	 * @param input				The input data.
	 * @param inOffset			The offset in 'input' where the input data starts.
	 * @param inLen				The input length.
	 * @param output			The output buffer.
	 * @param outOffset			The offset in 'output' where the output data starts.
	 * <P>
	 * @return	 		The number of bytes stored in 'output'.
	 * <P>
	 * @exception IllegalBlockSizeException		if this cipher is a block cipher, no padding has
	 * 						been requested, and the length of this data
	 * 						with the length of previously buffered data
	 *						is not a multiple of block size.
	 *
	 * @exception BadPaddingException		if this cipher is in decryption mode, and (un)padding
	 *						has been requested, but the decrypted data is
	 * 						not bounded by the appropriate padding bytes.
	 *
	 *
	 */
	protected int engineDoFinal (byte [] input, int inOffset, int inLen, byte [] output, int outOffset) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
		return cipher.engineDoFinal(input, inOffset, inLen, output, outOffset);
	}


	/**
	 * Returns the key size of the given key object.
	 * <P>
	 * @param key				The key object.
	 * <P>
	 * @return			The key size of the key.
	 * <P>
	 * @exception InvalidKeyException			if the given key object is inappropriate
	 *						for this cipher.
	 *
	 */
	protected int engineGetKeySize (Key key) throws InvalidKeyException {
		return 8 * 7;
	}


	/**
	 * Wrap a key for export.
	 * <P>
	 * @param key				The key to be wrapped.
	 * <P>
	 * @return			The wrapped key.
	 * <P>
	 * @exception InvalidKeyException		if the given key object is inappropriate
	 *						for this cipher.
	 * @exception IllegalBlockSizeException		if this cipher is a block cipher, no padding has
	 * 						been requested, and the length of this data
	 * 						with the length of previously buffered data
	 *						is not a multiple of block size.
	 *
	 */
	protected byte [] engineWrap (Key key) throws IllegalBlockSizeException, InvalidKeyException {
		byte [] ret;

		try {
			byte [] encKey = key.getEncoded();
			if (encKey == null || encKey.length == 0)
				throw new InvalidKeyException(stringTable[7]);

			ret = engineDoFinal(encKey, 0, encKey.length);
		} catch (BadPaddingException e) {
			ret = null;
		}
		return ret;
	}


	/**
	 * Unwrap a previously wrapped key.
	 * <P>
	 * @param wrappedKey			The key to be unwrapped.
	 * @param wrappedKeyAlgorithm		The algorithm of the key to be unwrapped.
	 * @param wrappedKeyType		The type of key to be unwrapped.
	 * <P>
	 * @return			The unwrapped key.
	 * <P>
	 * @exception NoSuchAlgorithmException		if the requested algorithm type is invalid.
	 *
	 * @exception InvalidKeyException		if the wrapped key is invalid.
	 *
	 */
	protected Key engineUnwrap (byte [] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType) throws InvalidKeyException, NoSuchAlgorithmException {
		Key key = null;

		try {
			byte [] encoded = engineDoFinal(wrappedKey, 0, wrappedKey.length);

			switch (wrappedKeyType) {
			case Cipher.PUBLIC_KEY:
				key = ConstructKeys.generatePublicKey(encoded, wrappedKeyAlgorithm);
				break;
			case Cipher.PRIVATE_KEY:
				key = ConstructKeys.generatePrivateKey(encoded, wrappedKeyAlgorithm);
				break;
			case Cipher.SECRET_KEY:
				key = ConstructKeys.createSecretKey(encoded, wrappedKeyAlgorithm);
			}
		} catch (BadPaddingException e) {
			throw new InvalidKeyException();
		} catch (IllegalBlockSizeException e) {
			throw new InvalidKeyException();
		}

		return key;
	}
}
