/*
 * Implements a password-based cipher that derives a two-key triple-DES key and an IV from a
 * password, a salt and an iteration count using PKCS#12 key derivation, then hands all block work
 * to an inner DESedeCipher. The three engineInit overloads all end in the AlgorithmParameterSpec
 * overload, which sets the shared salt and iterationCount fields that engineGetParameters later
 * reports. Update, doFinal, block size, output size and IV calls pass straight to the inner
 * cipher, so init must come first. Wrapping and unwrapping reuse engineDoFinal on a key's
 * encoding.
 */
package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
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

final public class PBEWithSHAAnd2KeyTripleDESCipher extends CipherSpi {

	/**
	 * Filled once at class load and indexed throughout for exception messages and algorithm or
	 * provider names.
	 */
	private static final String[] strings;

	static {
		// Messages and names are stored XOR-encoded with a rotating 5-value key
		String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
		strings = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++) {
			strings[n] = decode(encoded[n]);
		}
	}

	/**
	 * Each char is XORed with a key picked by its position modulo 5, so the key cycle repeats
	 * every five chars: index 7 gives 7 % 5 = 2 and uses 83, and index 5 wraps back to 16.
	 */
	private static String decode(String s) {
		char[] cs = s.toCharArray();
		for (int i = 0; i < cs.length; i++) {
			int k;
			switch (i % 5) {
			case 0:
				k = 16;
				break;
			case 1:
				k = 79;
				break;
			case 2:
				k = 83;
				break;
			case 3:
				k = 64;
				break;
			default:
				k = 96;
				break;
			}
			cs[i] = (char) (cs[i] ^ k);
		}
		return new String(cs).intern();
	}

	protected byte[]    	salt;
	/**
	 * Only a PBEParameterSpec overwrites this, so an init that generates a random salt keeps the
	 * current count, which is 10 on a new instance.
	 */
	protected int       	iterationCount = 10;
	protected DESedeCipher      cipher; 

	/**
	 * The provider check runs before anything else, so an unverified class never builds the inner
	 * cipher; mode and padding are then fixed on the inner cipher for the object's lifetime.
	 */
	public PBEWithSHAAnd2KeyTripleDESCipher()
			throws NoSuchAlgorithmException, NoSuchPaddingException {
		// Verify the provider class before use
		if ((IBMJCE.isVerified(getClass()) == false)) {
			throw new SecurityException(strings[4]); 
		}
		cipher = new DESedeCipher();
		cipher.engineSetMode(strings[3]);
		cipher.engineSetPadding(strings[2]);
	}

	/**
	 * Only validates: null or a case-insensitive match with the fixed mode is accepted, and the
	 * inner cipher is never changed here.
	 */
	protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
		if ((mode != null) && (!mode.equalsIgnoreCase(strings[3]))) {
			throw new NoSuchAlgorithmException(strings[6] + mode);
		}
	}

	/**
	 * Same rule as engineSetMode, applied to the padding name.
	 */
	protected void engineSetPadding(String padding)
	    throws NoSuchPaddingException {
		if ((padding != null) && (!padding.equalsIgnoreCase(strings[2]))) {
			throw new NoSuchPaddingException(strings[1] + padding);
		}
	}

	protected int engineGetBlockSize() {
		return cipher.engineGetBlockSize();
	}

	protected int engineGetOutputSize(int inputLen) {
		return cipher.engineGetOutputSize(inputLen);
	}

	protected byte[] engineGetIV() {
		return cipher.engineGetIV();
	}

	protected AlgorithmParameters engineGetParameters() {
		// Null until an init has set a salt, which is also the state before any init.
		if (salt == null)
			return null;
		AlgorithmParameterSpec ps = new PBEParameterSpec(salt, iterationCount);
		AlgorithmParameters ap = null;
		try {
			ap = AlgorithmParameters.getInstance(strings[8], strings[9]);
			ap.init(ps);
		} catch(NoSuchAlgorithmException nsae) {
			throw new RuntimeException(strings[11]);
		} catch(InvalidParameterSpecException ipse) {
			throw new RuntimeException(ps.getClass() + strings[10]);
		} catch(NoSuchProviderException nspe) {
			throw new RuntimeException(strings[7]);
		}
		return ap;
	}

	/**
	 * Decrypt and unwrap need the caller's salt, so only the other modes pass; they continue with
	 * a null spec, which makes the main overload draw a fresh salt from random.
	 */
	protected void engineInit(int opmode, Key key, SecureRandom random)
	    throws InvalidKeyException {
		// Decryption and unwrapping need the salt from the parameters
		if (((opmode == Cipher.DECRYPT_MODE) || (opmode == Cipher.UNWRAP_MODE)))
			throw new InvalidKeyException(strings[5]);
		try {
			engineInit(opmode, key, (AlgorithmParameterSpec)null, random);
		} catch(InvalidAlgorithmParameterException iape) {
			throw new RuntimeException(iape.getMessage());
		}
	}

	protected void engineInit(int opmode, Key key,
	    AlgorithmParameterSpec params, SecureRandom random)
		throws InvalidKeyException, InvalidAlgorithmParameterException {
		if (((opmode == Cipher.DECRYPT_MODE) || (opmode == Cipher.UNWRAP_MODE)) && (params == null))
			throw new InvalidAlgorithmParameterException(strings[5]);

		try {
			byte[]               passwd;
			DESedeKey     desedeKey;
			// The key's algorithm name, upper-cased, must start with strings[15]; its encoded
			// bytes then serve as the password.
			if (key != null && key.getAlgorithm().toUpperCase().startsWith(strings[15])) { // PBE
				passwd = key.getEncoded();
			}
			else {
				throw new InvalidKeyException(strings[12]);
			}

			if (params == null) {
				// Twenty salt bytes come from the caller's SecureRandom.
				salt = new byte[20];
				random.nextBytes(salt);
			} else if (params instanceof PBEParameterSpec) {
				salt = ((PBEParameterSpec)params).getSalt();
				iterationCount = ((PBEParameterSpec)params).getIterationCount();
			} else {
				throw new InvalidAlgorithmParameterException
					(strings[14]);
			}
			
            String hash = strings[13];
            int idType = 1; // purpose is to generate CIPHER key bytes
            // Need to convert to char[] since that is what pkcs12 wants (all we
            // want is the low 7 bits). WONT work for multi-byte characters.
            char pwArr[] = new char[ passwd.length ];
            // Each byte keeps only its low 7 bits, so 0xC1 becomes 0x41; the raw byte copy is
            // zeroed right after.
            for (int i = 0; i < pwArr.length; i++)
                pwArr[i] = (char)(0x007f & passwd[i]);
            Arrays.fill(passwd, (byte)0);

			// ID 1 asks the derivation for 16 bytes of cipher key material.
			byte[] tmpKey = Pkcs12KeyDerivation.pkcs12Derive((byte)idType,
														  hash,
														  pwArr,
														  salt,
														  iterationCount,
														  16
														 );
			// need 24 bytes for the key, 16 from above, the last 8 repeat the first 8
			byte[] theKey   = new byte[24]; // default value 0x00
			// The 24-byte key is laid out K1|K2|K1: bytes 0 to 15 first, then bytes 0 to 7 again
			// at offset 16, so the third DES key equals the first.
			System.arraycopy(tmpKey, 0, theKey, 0,  16);    
			System.arraycopy(tmpKey, 0, theKey, 16, 8); // last 8 for first 8  

			desedeKey = new DESedeKey(theKey);

			// ID 2 with the same password, salt and count yields a different 8-byte value, so a
			// decrypting side can rebuild the IV from the password and salt alone.
			idType = 2; // purpose is to generate the IV

			// create IV (based on the password)
			byte[] iv = Pkcs12KeyDerivation.pkcs12Derive((byte)idType,
														 hash,
														 pwArr,
														 salt,
														 iterationCount,
														 8 // 8 for DES iv
														);

			// Cleared only after both derivations, because each one reads pwArr.
			Arrays.fill(pwArr, (char)0x20); // overwrite the password chars with spaces
			AlgorithmParameterSpec ivSpec = new IvParameterSpec(iv, 0, 8);
			cipher.engineInit(opmode, desedeKey, ivSpec, random);
		}
		catch (NoSuchAlgorithmException nsae) {
			// A derivation that cannot find its hash algorithm is reported as an invalid key.
			throw new InvalidKeyException(nsae.toString());
		}
	}

	protected void engineInit(int opmode, Key key, AlgorithmParameters params,
	    SecureRandom random)
		throws InvalidKeyException, InvalidAlgorithmParameterException {
		// Null params stay null, so the decrypt and unwrap check in the main overload still
		// applies.
		AlgorithmParameterSpec spec = null;
		if (params != null) {
			try {
				spec = params.getParameterSpec
					(PBEParameterSpec.class);
			} catch (InvalidParameterSpecException ipse) {
				throw new InvalidAlgorithmParameterException
					(strings[0]);
			}
		}
		engineInit(opmode, key, spec, random);
	}


	protected byte[] engineUpdate(byte[] input, int inputOffset,
	    int inputLen) {
		return cipher.engineUpdate(input, inputOffset, inputLen);
	}

	protected int engineUpdate(byte[] input, int inputOffset,
	    int inputLen, byte[] output, int outputOffset)
	    throws ShortBufferException { 
		return cipher.engineUpdate(input, inputOffset, inputLen, output,
	    	outputOffset);
	}

	protected byte[] engineDoFinal(byte[] input,
	    int inputOffset, int inputLen)
	    throws IllegalBlockSizeException, BadPaddingException {
		return cipher.engineDoFinal(input, inputOffset, inputLen);
	}

	protected int engineDoFinal(byte[] input, int inputOffset,
	    int inputLen, byte[] output, int outputOffset)
	    throws ShortBufferException, IllegalBlockSizeException,
	    BadPaddingException {
		return cipher.engineDoFinal(input, inputOffset, inputLen, output,
	    	outputOffset);
	}


	protected
	int 		engineGetKeySize(Key key) throws InvalidKeyException {
		// Fixed value; the key is not examined.
		return 168;
	}

	protected byte[] engineWrap(Key key)
	    throws IllegalBlockSizeException, InvalidKeyException {
		byte[] encoded = null;
		try {
			// The key's encoding is encrypted in one doFinal call, and a null or empty encoding is
			// refused before any cipher work.
			encoded = key.getEncoded();
			if (encoded == null || encoded.length == 0)
				throw new InvalidKeyException(strings[16]);
			return engineDoFinal(encoded, 0, encoded.length);
		} catch(BadPaddingException bpe) {
			return null;
		}
	}

	protected Key engineUnwrap(byte[] wrappedKey, 
							   String wrappedKeyAlgorithm,
							   int wrappedKeyType)
		throws InvalidKeyException, 
			   NoSuchAlgorithmException {
		Key k = null;
	    byte[] encoding;
		try {
			// The whole wrapped array is decrypted at once; padding and length failures both
			// become a message-less InvalidKeyException.
			encoding = engineDoFinal(wrappedKey, 0, wrappedKey.length);
		} catch(BadPaddingException bpe) {
 	    	throw new InvalidKeyException();
		} catch(IllegalBlockSizeException ibse) {
			throw new InvalidKeyException();
		}

		// ConstructKeys rebuilds the key from its decrypted encoding according to its type; any
		// other type value leaves k null.
		switch (wrappedKeyType) {
		case Cipher.PUBLIC_KEY:
			k = ConstructKeys.generatePublicKey(encoding, wrappedKeyAlgorithm);
			break;

		case Cipher.PRIVATE_KEY:
			k = ConstructKeys.generatePrivateKey(encoding, wrappedKeyAlgorithm);
			break;

		case Cipher.SECRET_KEY:
			k = ConstructKeys.createSecretKey(encoding, wrappedKeyAlgorithm);
			break;

		default:
			// Should not go here
		}
		return k;
	}
}
