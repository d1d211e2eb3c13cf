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

/**
 * This class provides an implementation of the PBEWithMD2AndTripleDES algorithm.
 * The Triple DES key and IV are derived from the password and salt, and all
 * encryption work is delegated to a DESedeCipher.
 */
public final class PBEWithMD2AndTripleDESCipher extends CipherSpi
{
    /**
     * The instance of Triple DES used by this cipher
     */
    protected DESedeCipher cipher;

    /**
     * The salt used by this cipher
     */
    protected byte[] salt;

    /**
     * The iteration count used by this cipher
     */
    protected int iterationCount = 10;

    /**
     * Initializes DESedeCipher to its default state
     * @exception NoSuchAlgorithmException if the fixed mode is not supported in DESedeCipher (never happens)
     * @exception NoSuchPaddingException if the fixed padding is not supported by DESedeCipher (never happens)
     */
    public PBEWithMD2AndTripleDESCipher() throws NoSuchAlgorithmException, NoSuchPaddingException
    {
        if (!IBMJCE.isVerified(getClass())){
            throw new SecurityException(strings[3]);
        }
        cipher = new DESedeCipher();
        cipher.engineSetMode(strings[0]);
        cipher.engineSetPadding(strings[2]);
    }


    /**
     * Sets the mode of this cipher. Only the cipher's fixed mode is accepted.
     */
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException
    {
        if (mode != null && !mode.equalsIgnoreCase(strings[0]))
            throw new NoSuchAlgorithmException(strings[1] + mode);
    }


    /**
     * Sets the padding mechanism. Only the cipher's fixed padding is accepted.
     */
    protected void engineSetPadding(String padding) throws NoSuchPaddingException
    {
        if (padding != null && !padding.equalsIgnoreCase(strings[2]))
            throw new NoSuchPaddingException(strings[4] + padding);
    }

    /**
     * Gets the block size of the supporting implementation of DESedeCipher
     */
    protected int engineGetBlockSize()
    {
        return cipher.engineGetBlockSize();
    }

    /**
     * Gets the output size for the supporting implementation of DESedeCipher
     */
    protected int engineGetOutputSize(int inputLen)
    {
        return cipher.engineGetOutputSize(inputLen);
    }

    /**
     * Gets the initialization vector of the supporting DESedeCipher.
     */
    protected byte[] engineGetIV()
    {
        return cipher.engineGetIV();
    }

    /**
     * Gets the algorithm parameters used in this Cipher
     */
    protected AlgorithmParameters engineGetParameters()
    {
        AlgorithmParameters pbeParams = null;
        if (salt == null)
            return null;
        PBEParameterSpec pbeParamSpec = new PBEParameterSpec(salt, iterationCount);
        try
        {
            pbeParams = AlgorithmParameters.getInstance(strings[9], strings[5]);
            pbeParams.init(pbeParamSpec);
        }
        catch (NoSuchAlgorithmException nsae)
        {
            throw new RuntimeException(strings[8]);
        }
        catch (InvalidParameterSpecException ipse)
        {
            throw new RuntimeException(pbeParamSpec.getClass()
                                       + strings[7]);
        }
        catch (NoSuchProviderException nspe)
        {
            throw new RuntimeException(strings[6]);
        }
        return pbeParams;
    }


    /**
     * Initializes this cipher with the specified key, operation mode, and source of randomness.
     * @param opmode one of ENCRYPT_MODE, DECRYPT_MODE, WRAP_MODE, or UNWRAP_MODE
     * @param key password key
     * @param random source of randomness for the salt
     * @exception InvalidKeyException if key is not suitable for PasswordBasedEncryptionKey,
     *            or if the mode is DECRYPT_MODE or UNWRAP_MODE
     */
    protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException
    {
        if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE)
            throw new InvalidKeyException(strings[16]);
        try
        {
            engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
        }
        catch (InvalidAlgorithmParameterException iape)
        {
            throw new RuntimeException(iape.getMessage());
        }
    }

    /**
     * Initializes this Cipher with the specified key, operation mode,
     * algorithm parameters, and source of randomness.
     * @param opmode a positive integer corresponding to one of ENCRYPT_MODE, DECRYPT_MODE, WRAP_MODE, and UNWRAP_MODE
     * @param key the password key
     * @param params a PBEParameterSpec
     * @param random source of randomness for the salt
     * @exception InvalidKeyException if the key is of wrong type or size
     * @exception InvalidAlgorithmParameterException if the supplied params are not instance of PBEParameterSpec
     */
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        // Decryption and unwrapping need the salt and iteration count from the parameters.
        if ((opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) && params == null)
        {
            throw new InvalidAlgorithmParameterException(strings[16]);
        }

        try
        {
            if (key == null || !key.getAlgorithm().toUpperCase().startsWith(strings[13]))
            {
                throw new InvalidKeyException(strings[15]);
            }
            byte[] password = key.getEncoded();

            if (params == null)
            {
                salt = new byte[8];
                random.nextBytes(salt);
            }
            else
            {
                if (params instanceof PBEParameterSpec)
                {
                    salt = ((PBEParameterSpec) params).getSalt();
                    if (salt.length != 8)
                    {
                        throw new InvalidAlgorithmParameterException(strings[14]);
                    }
                    iterationCount = ((PBEParameterSpec) params).getIterationCount();
                }
                else
                {
                    throw new InvalidAlgorithmParameterException(strings[11]);
                }
            }

            MessageDigest md = MessageDigest.getInstance(strings[12], strings[5]);

            // Check whether both halves of the salt are equal
            int j = 0;
            while(j < 4) {
                if (salt[j] != salt[j+4]) {
                    break;
                }
                j++;
            }

            if (j == 4) { // Yes...rearrange the first half of the salt
               for (j=0; j<2; j++) {
                    byte jth = salt[j];
                    salt[j] = salt[3-j];
                    salt[2] = jth;
                }
            }

            byte[] derivedKey = null;
            IvParameterSpec ivParameterSpec = null;

            for(j=0; j<2; j++) {
                byte[] S = new byte[salt.length / 2];
                System.arraycopy(salt, (j * (salt.length / 2)), S, 0, S.length);

                for (int i = 0; i < iterationCount; i++) {
                    md.update(S);
                    md.update(password);
                    S = md.digest();
                }

                // The first half starts the key; the second completes it and supplies the IV
                if (j == 0) {
                    derivedKey = new byte[24];
                    System.arraycopy(S, 0, derivedKey, 0, S.length);
                }
                else {
                    System.arraycopy(S, 0, derivedKey, S.length, S.length / 2);
                    ivParameterSpec = new IvParameterSpec(S, S.length / 2, S.length / 2);
                }
            }
            Arrays.fill(password, (byte) 0x0);
            DESedeKey deskey= new DESedeKey(derivedKey);
            cipher.engineInit(opmode, deskey, ivParameterSpec, random);
        }
        catch (NoSuchAlgorithmException nsae)
        {
            throw new RuntimeException(nsae.getMessage());
        }
        catch (NoSuchProviderException nspe)
        {
            throw new RuntimeException(nspe.getMessage());
        }
    }


    /**
     * Initializes this Cipher with the specified key, operation mode,
     * algorithm parameters, and source of randomness.
     * @param opmode a positive integer corresponding to one of ENCRYPT_MODE, DECRYPT_MODE, WRAP_MODE, and UNWRAP_MODE
     * @param key the password key
     * @param params parameters holding a PBEParameterSpec
     * @param random source of randomness for the salt
     * @exception InvalidKeyException if the key is of wrong type or key size
     * @exception InvalidAlgorithmParameterException if the supplied params do not hold a PBEParameterSpec
     */
    protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        PBEParameterSpec pbeParams = null;

        if (params != null)
        {
            try
            {
                pbeParams = params.getParameterSpec(PBEParameterSpec.class);
            }
            catch (InvalidParameterSpecException ipse)
            {
                throw new InvalidAlgorithmParameterException(strings[10]);
            }
        }
        engineInit(opmode, key, pbeParams, random);
    }


    /**
     * Continues a multi-part encryption/decryption operation (depending on the oper mode that had been used to initialize the cipher).
     * Delegates to the supporting DESedeCipher implementation.
     */
    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen)
    {
        return cipher.engineUpdate(input, inputOffset, inputLen);
    }


    /**
     * Continues a multi-part encryption/decryption operation.
     * Delegates to the supporting DESedeCipher implementation.
     */
    protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException
    {
        return cipher.engineUpdate(input, inputOffset, inputLen, output, outputOffset);
    }


    /**
     * Ends a multi-part encryption/decryption operation.
     * Delegates to the supporting DESedeCipher implementation.
     */
    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) throws IllegalBlockSizeException, BadPaddingException
    {
        return cipher.engineDoFinal(input, inputOffset, inputLen);
    }


    /**
     * Ends a multi-part encryption/decryption operation.
     * Delegates to the supporting DESedeCipher implementation.
     */
    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException
    {
        return cipher.engineDoFinal(input, inputOffset, inputLen, output, outputOffset);
    }

    /**
     * Always returns 168
     */
    protected int engineGetKeySize(Key key) throws InvalidKeyException
    {
        return 168;
    }

    /**
     * Wraps a key. Encrypts encodeKey with this cipher's key.
     * @param encodeKey the key to be wrapped
     * @exception InvalidKeyException if the key has no encoding
     * @exception IllegalBlockSizeException if the supporting cipher rejects the input length
     * @return the wrapped key, or null on a padding error
     */
    protected byte[] engineWrap(Key encodeKey) throws IllegalBlockSizeException, InvalidKeyException
    {
        byte[] wrapped=null;
        try
        {
            byte[] encoded = encodeKey.getEncoded();
            if (encoded == null || encoded.length == 0)
            {
                throw new InvalidKeyException(strings[17]);
            }
            wrapped = engineDoFinal(encoded, 0, encoded.length);
        }
        catch (BadPaddingException bpe)
        {}
        return wrapped;
    }

    /**
     * Unwraps a key. Decrypts a wrapped key (to obtain the key material) and
     * then constructs a key of the appropriate type from the key material for
     * the algorithm and key type specified.
     */
    protected Key engineUnwrap(byte[] wrappedKey, String algorithm, int type) throws InvalidKeyException, NoSuchAlgorithmException
    {
        Key unwrappedKey = null;
        byte[] encodedKey;
        try
        {
            encodedKey = engineDoFinal(wrappedKey, 0, wrappedKey.length);
        }
        catch (BadPaddingException bpe)
        {
            throw new InvalidKeyException();
        }
        catch (IllegalBlockSizeException ibse)
        {
            throw new InvalidKeyException();
        }
        switch (type)
        {
        case Cipher.PUBLIC_KEY:
            unwrappedKey = ConstructKeys.generatePublicKey(encodedKey, algorithm);
            break;
        case Cipher.PRIVATE_KEY:
            unwrappedKey = ConstructKeys.generatePrivateKey(encodedKey, algorithm);
            break;
        case Cipher.SECRET_KEY:
            unwrappedKey = ConstructKeys.createSecretKey(encodedKey, algorithm);
            break;
        }
        return unwrappedKey;
    }


    // private class strings
    private static final String strings[];
    static {
        String[] obStrings = new String[18];
        int MAX_ENC_LENGTH = 40;
        int index = 0;
        int count = 0;
        int i;
        String encstrings = "";
        do {
            char[] enc = encstrings.toCharArray();
            int template = 0;
            for (i=0; i<enc.length; i++) {
                switch (i%5) {
                case 0:
                    template = MAX_ENC_LENGTH;
                    break;
                case 1:
                    template = 0x54;
                    break;
                case 2:
                    template = 0x1f;
                    break;
                case 3:
                    template = 0x75;
                    break;
                default:
                    template = 0x79;
                }
                enc[i] = (char) (enc[i] ^ template);
            }
            // get intern strings
            obStrings[index++] = new String(enc).intern();
        } while (++count < 18);

        strings = obStrings;
    }


}
