/*
 * Turns a password key into a 128-bit RC4 key and hands all data processing to a wrapped RC4
 * cipher. Each engineInit overload ends in the AlgorithmParameterSpec form, which checks the key,
 * picks or reads the salt and iteration count, derives the key through Pkcs12KeyDerivation and
 * initializes RC4 with that key alone. Salt and count stay in fields for engineGetParameters, and
 * wrap and unwrap run through this class's engineDoFinal, so an init must come before them and
 * before any data call.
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

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.PBEParameterSpec;

public final class PBEWithSHAAnd128BitRC4 extends CipherSpi {
    /**
     * Construction fails with SecurityException unless IBMJCE.isVerified accepts this class.
     */
    public PBEWithSHAAnd128BitRC4()
	throws NoSuchAlgorithmException, NoSuchPaddingException {

	if(!IBMJCE.isVerified(getClass())) {
	    throw new SecurityException(strings[5]);
	}

	cipher = new RC4();
    }

    protected void engineSetMode(String mode)
	throws NoSuchAlgorithmException {
	// Every call throws, even with null, so no mode can be chosen.
	throw new NoSuchAlgorithmException(strings[6]);
    }

    protected void engineSetPadding(String padding)
	throws NoSuchPaddingException {
	// Every padding request throws as well, null included.
	throw new NoSuchPaddingException(strings[7]);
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

    /**
     * Null until an init has set a salt; afterwards salt and count are packed into
     * AlgorithmParameters, and lookup failures become RuntimeException since no checked exception
     * is declared.
     */
    protected AlgorithmParameters engineGetParameters() {
	if(salt == null)
	    return null;

	PBEParameterSpec pbeParams = new PBEParameterSpec(salt, iterationCount);
	try {
	    AlgorithmParameters params = AlgorithmParameters.getInstance(strings[9], strings[13]);
	    params.init(pbeParams);
	    return params;

	} catch (NoSuchAlgorithmException e) {
	    throw new RuntimeException(strings[11]);
	} catch (InvalidParameterSpecException e) {
	    throw new RuntimeException(pbeParams.getClass() + strings[10]);
	} catch (NoSuchProviderException e) {
	    throw new RuntimeException(strings[12]);
	}
    }

    protected void engineInit(int opmode, Key key, SecureRandom random)
	throws InvalidKeyException {

	// With no parameters there is no sender's salt, so decrypt and unwrap are refused before
	// delegating.
	if(opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) {
	    throw new InvalidKeyException(strings[3]);
	}

	try {
	    // A null spec with encrypt or wrap cannot cause InvalidAlgorithmParameterException in the
	    // delegate.
	    engineInit(opmode, key, (AlgorithmParameterSpec)null, random);
	} catch (InvalidAlgorithmParameterException e) {
	    /* can't occur */
	    throw new RuntimeException(e.getMessage());
	}
    }

    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
	throws InvalidKeyException, InvalidAlgorithmParameterException {

	// decrypting and unwrapping need the salt and iteration count
	if((opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE)
	   && params == null)
	    throw new InvalidAlgorithmParameterException(strings[3]);

	/* now validate the key */
	try {
	    // The key's algorithm name, upper-cased, must begin with a prefix from the string table.
	    if(key == null
	       || !key.getAlgorithm().toUpperCase().startsWith(strings[1]))
		throw new InvalidKeyException(strings[2]);

	    // A null spec draws a fresh 8-byte salt and leaves iterationCount at its current value, 10
	    // unless an earlier spec changed it.
	    if(params == null) {
		salt = new byte[8];
		random.nextBytes(salt);
	    } else if(params instanceof PBEParameterSpec) {
		salt = ((PBEParameterSpec)params).getSalt();
		iterationCount = ((PBEParameterSpec)params).getIterationCount();
	    } else {
		throw new InvalidAlgorithmParameterException(strings[4]);
	    }

	    // Password chars keep only the low 7 bits of each encoded key byte, so 0xE1 becomes 0x61;
	    // the encoding is zeroed once copied.
	    byte keyMaterial[] = key.getEncoded();
	    char passwd[] = new char[keyMaterial.length];
	    for(int i = 0; i < passwd.length; i++)
		passwd[i] = (char)(keyMaterial[i] & 0x007F);

	    java.util.Arrays.fill(keyMaterial, (byte)0);

	    // Only key material is derived, with ID byte 1 and 16 bytes; no IV is needed because RC4
	    // is started with the key alone.
	    final byte keyId = 1;
	    final int keyLen = 128 / 8; // 128 bits
	    final String hash = strings[0];
	    
	    keyMaterial = Pkcs12KeyDerivation.pkcs12Derive(keyId, hash, passwd, salt, iterationCount, keyLen);

	    java.util.Arrays.fill(passwd, ' ');

	    SecretKey sk = new ARCFOURSecretKey(keyMaterial);

	    // An exception before this point leaves RC4 untouched although salt and iterationCount may
	    // already be replaced.
	    cipher.engineInit(opmode, sk, random);

	} catch (NoSuchAlgorithmException e) {
	    throw new InvalidKeyException(e.toString());
	}
    }

    protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
	throws InvalidKeyException, InvalidAlgorithmParameterException {

	PBEParameterSpec pbeParams = null;

	// A null AlgorithmParameters becomes a null spec, so decrypt and unwrap then fail the spec
	// overload's check; parameters that yield no PBEParameterSpec are rejected.
	if(params != null) {
	    try {
		pbeParams =
		    params.getParameterSpec(PBEParameterSpec.class);
	    } catch (InvalidParameterSpecException e) {
		throw new InvalidAlgorithmParameterException(strings[8]);
	    }
	}
	
	engineInit(opmode, key, pbeParams, random);
    }

    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
	return cipher.engineUpdate(input, inputOffset, inputLen);
    }

    protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
	throws ShortBufferException {
	return cipher.engineUpdate(input, inputOffset, inputLen, output, outputOffset);
    }

    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
	throws IllegalBlockSizeException, BadPaddingException {
	return cipher.engineDoFinal(input, inputOffset, inputLen);
    }

    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen,
				 byte[] output, int outputOffset)
	throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
	return cipher.engineDoFinal(input, inputOffset, inputLen, output, outputOffset);
    }

    /*
    ** Returns the key size in bits, which is always 128.
    */ 
    protected int engineGetKeySize(Key key) throws InvalidKeyException {
	return 128;
    }

    /*
    ** Wraps the key by encrypting its encoding with engineDoFinal.
    ** Returns null if a padding error occurs.
    */

    protected byte[] engineWrap(Key key)
	throws IllegalBlockSizeException, InvalidKeyException {

	byte[] wrappedKey = null;

	try {
	    byte[] keyMaterial = key.getEncoded();

	    // A null or empty encoding is rejected before any cipher work; IllegalBlockSizeException
	    // from engineDoFinal still propagates.
	    if(keyMaterial == null || keyMaterial.length == 0)
		throw new InvalidKeyException(strings[14]);

	    wrappedKey = engineDoFinal(keyMaterial, 0, keyMaterial.length);

	} catch (BadPaddingException e) {
	    // padding errors are ignored; null is returned
	}

	return wrappedKey;
    }

    protected java.security.Key engineUnwrap(
	byte[] wrappedKey,
	String wrappedKeyAlg,
	int wrappedKeyType)
	throws InvalidKeyException, NoSuchAlgorithmException {

	byte[] encodedKey = null;
	Key returnedKey = null;

	try {
	    // The cipher must already be in unwrap mode with the sender's salt and count; padding or
	    // length errors become InvalidKeyException with no message.
	    encodedKey = engineDoFinal(wrappedKey, 0, wrappedKey.length);
	} catch (BadPaddingException e) {
	    throw new InvalidKeyException();
	} catch (IllegalBlockSizeException e) {
	    throw new InvalidKeyException();
	}

	// The recovered bytes are rebuilt by ConstructKeys according to the requested key type and
	// algorithm name.
	switch (wrappedKeyType) {
	    case Cipher.SECRET_KEY : {
		returnedKey = ConstructKeys.createSecretKey(encodedKey, wrappedKeyAlg);
		break;
	    }
	    case Cipher.PUBLIC_KEY : {
		returnedKey = ConstructKeys.generatePublicKey(encodedKey, wrappedKeyAlg);
		break;
	    }
	    case Cipher.PRIVATE_KEY : {
		returnedKey = ConstructKeys.generatePrivateKey(encodedKey, wrappedKeyAlg);
		break;
	    }
	    default: {
		// unknown key types yield null
	    }
	}
	return returnedKey;
    }

    /**
     * Messages, hash, parameter and provider names used by index throughout the class.
     */
    private static final String strings[];

    static {
	// Each of the 15 entries is built by XORing every char with a mask chosen by its position
	// modulo 5, then interned.
	final int totalStrings = 15;
	String decoded[] = new String[totalStrings];

	for(int j = 0; j < totalStrings; j++) {
	    char chars[] = "".toCharArray();

	    // decrypt
	    for (int i = 0; i < chars.length; i++) {
		int mask;
		switch (i % 5) {
		    case 0:
			mask = 2;
			break;
		    case 1:
			mask = 60;
			break;
		    case 2:
			mask = 57;
			break;
		    case 3:
			mask = 84;
			break;
		    default:
			mask = 26;
			break;
		}
		chars[i] = (char) (chars[i] ^ mask);
	    }

	    // intern
	    decoded[j] = new String(chars).intern();
	}

	strings = decoded;
    }

   
    /**
     * Receives every data call; created in the constructor and re-initialized by each successful
     * engineInit.
     */
    protected RC4 cipher;
    protected byte[] salt;
    /**
     * Only a PBEParameterSpec changes this count, so a null spec reuses the last value.
     */
    protected int iterationCount = 10;
}
