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

public final class PBEWithSHA1AndDESCipher extends CipherSpi {
    // Underlying DES cipher.
    protected DESCipher cipher;
    // The salt.
    protected byte[] salt;
    // Iteration count.
    protected int iterationCount = 10;

    /**
     * Creates a new PBEWithSHA1AndDESCipher initializing the DES cipher.
     */
    public PBEWithSHA1AndDESCipher() throws NoSuchAlgorithmException, NoSuchPaddingException {
        // Self-integrity verification.
        if (!IBMJCE.isVerified(getClass()))
            throw new SecurityException(strings[17]);

        cipher = new DESCipher(strings[15], strings[2]);
    }

    /**
     * Sets the mode of this cipher; only the mode this cipher uses is accepted.
     */
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {

        if (mode == null || mode.equalsIgnoreCase(strings[15])) {
            return;
        }
        throw new NoSuchAlgorithmException(strings[14] + mode);
    }

    /**
     * Sets the padding mechanism of this cipher; only the padding this cipher uses is accepted.
     */
    protected void engineSetPadding(String paddingScheme) throws NoSuchPaddingException {
        if (paddingScheme == null || paddingScheme.equalsIgnoreCase(strings[2])) {
            return;
        }
        throw new NoSuchPaddingException(strings[1] + paddingScheme);
    }

    /**
     * Returns the block size (in bytes).
     */
    protected int engineGetBlockSize() {
        return cipher.engineGetBlockSize();
    }

    /**
     * Returns the output size (in bytes) based on the input size (in bytes).
     */
    protected int engineGetOutputSize(int inputLen) {
        return cipher.engineGetOutputSize(inputLen);
    }

    /**
     * Returns the initialization vector (IV).
     */
    protected byte[] engineGetIV() {
        return cipher.engineGetIV();
    }

    /**
     * Returns the parameters used with this cipher.
     */
    protected AlgorithmParameters engineGetParameters() {
        AlgorithmParameters params = null;

        if (salt == null) {
            return null;
        }
        PBEParameterSpec pbeSpec = new PBEParameterSpec(salt, iterationCount);

        try {
            params = AlgorithmParameters.getInstance(strings[10], strings[6]);
            params.init(pbeSpec);
        }
        catch (NoSuchAlgorithmException nsae) {
            throw new RuntimeException(strings[11]);
        }
        catch (InvalidParameterSpecException pse) {
            throw new RuntimeException(pbeSpec.getClass() + strings[13]);
        }
        catch (NoSuchProviderException se) {
            throw new RuntimeException(strings[12]);
        }
        return params;
    }

    /**
     * Initializes this cipher with a key and a source of randomness. The cipher needs to be initialized to
     * DECRYPT_MODE, or ENCRYPT_MODE before using it.
     */
    protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {

        // Decryption and unwrapping require explicit parameters
        if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE){
        	throw new InvalidKeyException (strings[3]);
        }

        try {
            engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
        }
        catch (InvalidAlgorithmParameterException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Initializes this cipher with a key, a set of algorithm parameters and a source of randomness. The cipher needs
     * to be initialized to either DECRYPT_MODE, or ENCRYPT_MODE before using it.
     */
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {

        // Decryption and unwrapping require explicit parameters
        if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE){
        	if (params == null){
        		throw new InvalidAlgorithmParameterException (strings[3]);
        	}
        }

        try {
            if (key == null || key.getAlgorithm().toUpperCase().startsWith(strings[5]) == false)
                throw new InvalidKeyException(strings[8]);

            if (params == null) {
                // generate a random salt
                salt = new byte[8];
                random.nextBytes(salt);
            }
            else {
                if (params instanceof PBEParameterSpec == false)
                    throw new InvalidAlgorithmParameterException(strings[9]);

                salt = ((PBEParameterSpec) params).getSalt();
                if (salt.length != 8) {
                    throw new InvalidAlgorithmParameterException(strings[4]);
                }
                if (((PBEParameterSpec) params).getIterationCount() <= 0) {
                    throw new InvalidAlgorithmParameterException("Iteration count must be positive");
                }
                iterationCount = ((PBEParameterSpec) params).getIterationCount();
            }

            byte[] encoded = key.getEncoded();
            byte[] concat = new byte[encoded.length + salt.length];

            System.arraycopy(encoded, 0, concat, 0, encoded.length);
            Arrays.fill(encoded, (byte) 0);
            System.arraycopy(salt, 0, concat, encoded.length, salt.length);
    
            MessageDigest sha1 = MessageDigest.getInstance(strings[7], strings[6]);
            byte[] result = concat;
            for (int i = 0; i < iterationCount; i++) {
                sha1.update(result);
                result = sha1.digest();
            }
            // zeroize the concatenated key and salt
            Arrays.fill(concat, (byte) 0);

            // first 8 bytes of the digest form the DES key, the next 8 the IV
            DESKey k = new DESKey(result);
            IvParameterSpec iv = new IvParameterSpec(result, 8, 8);

            cipher.engineInit(opmode, k, iv, random);
        }
        catch (NoSuchAlgorithmException nsae) {
            throw new RuntimeException(nsae.getMessage());
        }
        catch (NoSuchProviderException se) {
            throw new RuntimeException(se.getMessage());
        }
    }

    /**
     * Initializes this cipher with a key, a set of algorithm parameters and a source of randomness. The cipher needs
     * to be initialized to either DECRYPT_MODE, or ENCRYPT_MODE before using it.
     */
    protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        PBEParameterSpec pbeSpec = null;
        if (params != null) {
            try {
                pbeSpec = params.getParameterSpec(PBEParameterSpec.class);
            }
            catch (InvalidParameterSpecException e) {
                throw new InvalidAlgorithmParameterException(strings[16]);
            }
        }
        engineInit(opmode, key, pbeSpec, random);
    }

    /**
     * Continue a multiple-part encryption/decryption operation. The cipher needs to be initialized to either
     * DECRYPT_MODE, or ENCRYPT_MODE before using it.
     */
    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
        return cipher.engineUpdate(input, inputOffset, inputLen);
    }

    /**
     * Continue a multiple-part encryption/decryption operation. The cipher needs to be initialized to either
     * DECRYPT_MODE, or ENCRYPT_MODE before using it.
     */
    protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
            throws ShortBufferException {
        return cipher.engineUpdate(input, inputOffset, inputLen, output, outputOffset);
    }

    /**
     * Finishes a multiple-part encryption/decryption operation.
     */
    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) throws IllegalBlockSizeException, BadPaddingException {
        return cipher.engineDoFinal(input, inputOffset, inputLen);
    }

    /**
     * Finishes a multiple-part encryption/decryption operation. The cipher needs to be initialized to either
     * DECRYPT_MODE, or ENCRYPT_MODE before using it.
     */
    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
            throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {

        return cipher.engineDoFinal(input, inputOffset, inputLen, output, outputOffset);
    }

    /**
     * Returns the key size of the given key object (in bits).
     */
    protected int engineGetKeySize(Key key) throws InvalidKeyException {
        return 56;
    }

    /**
     * Wraps a key.
     */
    protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
        byte[] result = null;

        try {
            byte[] encoded = key.getEncoded();
            if (encoded == null || encoded.length == 0)
                throw new InvalidKeyException(strings[0]);

            result = engineDoFinal(encoded, 0, encoded.length);

        }
        catch (BadPaddingException e) {
            ;
        }

        return result;
    }

    /**
     * Unwrap a previously wrapped key.
     */
    protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
            throws InvalidKeyException, NoSuchAlgorithmException {
        byte[] encoded = null;
        Key k = null;

        try {
            encoded = engineDoFinal(wrappedKey, 0, wrappedKey.length);
        }
        catch (BadPaddingException bpe) {
            throw new InvalidKeyException();
        }
        catch (IllegalBlockSizeException ibse) {
            throw new InvalidKeyException();
        }

        switch (wrappedKeyType) {
            case Cipher.PUBLIC_KEY:
                k = ConstructKeys.generatePublicKey(encoded, wrappedKeyAlgorithm);
                break;
            case Cipher.PRIVATE_KEY:
                k = ConstructKeys.generatePrivateKey(encoded, wrappedKeyAlgorithm);
                break;
            case Cipher.SECRET_KEY:
                k = ConstructKeys.createSecretKey(encoded, wrappedKeyAlgorithm);
                break;
        }
        return k;
    }
private static final String[] strings;

static {
		String[] table = new String[18];
		String[] target = table;
		int index = 0;
		String encoded = "";
		int step = -1;
		boolean flag = true;

		// decode each entry by XOR with a repeating five-value key
		do {
			int length = encoded.length();
			char chars[] = encoded.toCharArray();
			for (int pos = 0; length > pos; pos++) {
				char ch = chars[pos];
				byte key;
				switch (pos % 5) {
					case 0 :
						key = 56;
						break;

					case 1 :
						key = 19;
						break;

					case 2 :
						key = 3;
						break;

					case 3 :
						key = 36;
						break;

					default :
						key = 52;
						break;
				}
				chars[pos] = (char)(ch ^ key);
			}

			String decoded = new String(chars);
			decoded = decoded.intern();
			switch (step) {
				case 0 :
					target[index] = decoded;
					target = table;
					index = 2;
					encoded = "";
					step = 1;
					break;

				case 1 :
					target[index] = decoded;
					target = table;
					index = 3;
					encoded = "";
					step = 2;
					break;

				case 2 :
					target[index] = decoded;
					target = table;
					index = 4;
					encoded = "";
					step = 3;
					break;

				case 3 :
					target[index] = decoded;
					target = table;
					index = 5;
					encoded = "";
					step = 4;
					break;

				case 4 :
					target[index] = decoded;
					target = table;
					index = 6;
					encoded = "";
					step = 5;
					break;

				case 5 :
					target[index] = decoded;
					target = table;
					index = 7;
					encoded = "";
					step = 6;
					break;

				case 6 :
					target[index] = decoded;
					target = table;
					index = 8;
					encoded = "";
					step = 7;
					break;

				case 7 :
					target[index] = decoded;
					target = table;
					index = 9;
					encoded = "";
					step = 8;
					break;

				case 8 :
					target[index] = decoded;
					target = table;
					index = 10;
					encoded = "";
					step = 9;
					break;

				case 9 :
					target[index] = decoded;
					target = table;
					index = 11;
					encoded = "";
					step = 10;
					break;

				case 10 :
					target[index] = decoded;
					target = table;
					index = 12;
					encoded = "";
					step = 11;
					break;

				case 11 :
					target[index] = decoded;
					target = table;
					index = 13;
					encoded = "";
					step = 12;
					break;

				case 12 :
					target[index] = decoded;
					target = table;
					index = 14;
					encoded = "";
					step = 13;
					break;

				case 13 :
					target[index] = decoded;
					target = table;
					index = 15;
					encoded = "";
					step = 14;
					break;

				case 14 :
					target[index] = decoded;
					target = table;
					index = 16;
					encoded = "";
					step = 15;
					break;

				case 15 :
					target[index] = decoded;
					target = table;
					index = 17;
					encoded = "";
					step = 16;
					break;

				case 16 :
					target[index] = decoded;
					flag = false;
					break;

				default :
					target[index] = decoded;
					target = table;
					index = 1;
					encoded = "";
					step = 0;
					break;
			}
		} while (flag);
		strings = table;
	}
}
