/*
 * Turns a password key into a 128-bit RC2 key and a 64-bit IV, then hands all encryption work to a
 * wrapped RC2 cipher. Each engineInit overload ends in the AlgorithmParameterSpec form, which
 * checks the key, picks or reads the salt and iteration count, derives key and IV through
 * Pkcs12KeyDerivation and initializes RC2. Update, final, block size, output size and IV calls
 * pass straight to that cipher, so an init must come first. Salt and count are kept in fields so
 * engineGetParameters can report them, and wrap and unwrap run through engineDoFinal.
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
import javax.crypto.spec.RC2ParameterSpec;

public final class PBEWithSHAAnd128BitRC2 extends CipherSpi {
    /**
     * Construction fails unless IBMJCE.isVerified accepts this class; the RC2 cipher gets the same
     * mode and padding names that engineSetMode and engineSetPadding compare against.
     */
    public PBEWithSHAAnd128BitRC2()
	throws NoSuchAlgorithmException, NoSuchPaddingException {
	if(!IBMJCE.isVerified(getClass()))
	    throw new SecurityException(strings[10]);

	cipher = new RC2(strings[11], strings[8]);
    }

    protected void engineSetMode(String mode)
	throws NoSuchAlgorithmException {
	// Null or the constructor's mode name, in any case, is accepted without changing anything; any
	// other name throws.
	if(mode != null && !mode.equalsIgnoreCase(strings[11]))
	    throw new NoSuchAlgorithmException(strings[12] + mode);
    }

    protected void engineSetPadding(String padding)
	throws NoSuchPaddingException {
	// As with the mode, null or the constructor's padding name passes with no effect.
	if(padding != null && !padding.equalsIgnoreCase(strings[8]))
	    throw new NoSuchPaddingException(strings[9] + padding);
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
	// Before the first successful init no salt exists, so null is returned.
	if(salt == null) return null;

	PBEParameterSpec pbeParams = new PBEParameterSpec(salt, iterationCount);
	try {
	    // Salt and count, not the derived key or IV, are what a decrypting side needs to derive
	    // the same key and IV again; lookup failures become RuntimeException because this method
	    // declares no checked exceptions.
	    AlgorithmParameters params = AlgorithmParameters.getInstance(strings[5], strings[3]);

	    params.init(pbeParams);
	    return params;

	} catch (NoSuchAlgorithmException e) {
	    throw new RuntimeException(strings[7]);
	} catch (InvalidParameterSpecException e) {
	    throw new RuntimeException(pbeParams.getClass() + strings[6]);
	} catch (NoSuchProviderException e) {
	    throw new RuntimeException(strings[4]);
	}
    }

    protected void engineInit(int opmode, Key key, SecureRandom random)
	throws InvalidKeyException {

	// This overload carries no parameters, so decrypt and unwrap, which need the sender's salt and
	// count, are refused here.
	if(opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) {
	    throw new InvalidKeyException(strings[2]);
	}

	try {
	    // With a null spec and an encrypt or wrap mode the delegate cannot raise
	    // InvalidAlgorithmParameterException, so that catch only rethrows it unchecked.
	    engineInit(opmode, key, (AlgorithmParameterSpec)null, random);
	} catch (InvalidAlgorithmParameterException e) {
	    throw new RuntimeException(e.getMessage());
	}
    }

    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
	throws InvalidKeyException, InvalidAlgorithmParameterException {

	// decrypting and unwrapping need the salt and iteration count
	if((opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE)
	   && params == null)
	    throw new InvalidAlgorithmParameterException(strings[2]);

	AlgorithmParameterSpec derivedParams = null;
	SecretKey derivedKey = null;

	try {
	    // The key's algorithm name, upper-cased, must start with a prefix from the string table,
	    // so case and any suffix are ignored.
	    if(key == null
	       || !key.getAlgorithm().toUpperCase().startsWith(strings[14])) {
		throw new InvalidKeyException(strings[13]);
	    }

	    // A null spec draws a fresh 8-byte salt from random, while iterationCount keeps its
	    // current value, 10 unless an earlier spec changed it.
	    if(params == null) {
		salt = new byte[8];
		random.nextBytes(salt);

	    } else if(params instanceof PBEParameterSpec) {
		salt = ((PBEParameterSpec)params).getSalt();
		iterationCount = ((PBEParameterSpec)params).getIterationCount();

	    } else {
		throw new InvalidAlgorithmParameterException(strings[15]);
	    }

	    // Each encoded key byte becomes one password char holding only its low 7 bits, so 0xC1
	    // becomes 0x41; the encoding is zeroed once copied.
	    byte keyMaterial[] = key.getEncoded();
	    char passwd[] = new char[keyMaterial.length];
	    for(int i = 0; i < passwd.length; i++)
		passwd[i] = (char)(keyMaterial[i] & 0x007F);

	    java.util.Arrays.fill(keyMaterial, (byte)0);

	    // Both derivations use the same password, salt and count and differ only in ID byte and
	    // length: 1 with 16 bytes for the key, 2 with 8 bytes for the IV.
	    final byte keyId = 1;
	    final byte ivId = 2;
	    final int keyLen = 128 / 8; // 128 bits
	    final int ivLen = 64 / 8; // 64 bits

	    final String hash = strings[16];
	    
	    keyMaterial = Pkcs12KeyDerivation.pkcs12Derive(keyId, hash, passwd, salt, iterationCount, keyLen);
	    derivedKey = new RC2SecretKey(keyMaterial);

	    byte[] ivMaterial = Pkcs12KeyDerivation.pkcs12Derive(ivId, hash, passwd, salt, iterationCount, ivLen);
	    // The password chars are blanked only after the IV derivation, which still needs them.
	    java.util.Arrays.fill(passwd, ' ');

	    derivedParams = new RC2ParameterSpec(128, ivMaterial);

	} catch (NoSuchAlgorithmException e) {
	    throw new InvalidKeyException(e.toString());
	}

	// the effective key size is fixed at 128 bits
	cipher.engineInit(opmode, derivedKey, derivedParams, random);
    }

    protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
	throws InvalidKeyException, InvalidAlgorithmParameterException {

	// A null AlgorithmParameters passes on as a null spec, so decrypt and unwrap then fail the
	// spec overload's check.
	PBEParameterSpec pbeParams = null;

	if(params != null) {
	    try {
		pbeParams = 
		    params.getParameterSpec(PBEParameterSpec.class);
	    } catch (InvalidParameterSpecException e) {
		throw new InvalidAlgorithmParameterException(strings[0]);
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

	    // A null or empty encoding is rejected before any cipher work.
	    if(keyMaterial == null || keyMaterial.length == 0)
		throw new InvalidKeyException(strings[1]);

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
     * Receives every data call; created once in the constructor and re-initialized by each
     * engineInit.
     */
    protected RC2 cipher;
    protected byte[] salt;
    /**
     * Only a PBEParameterSpec changes this count, so a null spec reuses the last value.
     */
    protected int iterationCount = 10;

    /**
     * Messages, mode, padding, hash, parameter and provider names used by index throughout the
     * class.
     */
    private static final String strings[];

    static {
	// Each entry is built by XORing every char with a mask chosen by its position modulo 5, then
	// interned.
	final int totalStrings = 17;
	String decoded[] = new String[totalStrings];

	for(int j = 0; j < totalStrings; j++) {
	    char chars[] = "".toCharArray();

	    // decrypt
	    for (int i = 0; i < chars.length; i++) {
		int mask;
		switch (i % 5) {
		    case 0:
			mask = 45;
			break;
		    case 1:
			mask = 17;
			break;
		    case 2:
			mask = 18;
			break;
		    case 3:
			mask = 65;
			break;
		    default:
			mask = 27;
			break;
		}
		chars[i] = (char) (chars[i] ^ mask);
	    }

	    // intern
	    decoded[j] = new String(chars).intern();
	}

	strings = decoded;
    }
}
