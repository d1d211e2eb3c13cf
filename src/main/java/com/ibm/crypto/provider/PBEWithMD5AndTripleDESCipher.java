package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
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
 * This class represents password-based encryption. The key and IV are derived
 * from the password, salt and iteration count with MD5, and the encryption
 * itself is delegated to a Triple DES cipher. The password-based algorithm is
 * PBEWithMD5AndTripleDES.
 * 
 * @see PBEParameterSpec
 * @see javax.crypto.Cipher
 * @see javax.crypto.CipherSpi
 * @see java.security.spec.AlgorithmParameterSpec
 */

public final class PBEWithMD5AndTripleDESCipher extends CipherSpi {
    private final static String[] encodedStrings;
    
    static {
        String[] strings = new String[17];
        String in = "";
        String out = "";
        int i = -1;

        // Decodes the string table; each char is XORed with a five-value key.
        for (;;) {
            String result = "";
            char[] chars = in.toCharArray();
            int charsLength = chars.length;
            for (int charsIndex=0; charsLength>charsIndex; charsIndex++) {
                chars[charsIndex] ^= charsIndex % 5 == 0? 0x64:
                (charsIndex % 5 == 1? 0x0B:
                (charsIndex % 5 == 2? 0x54:
                (charsIndex % 5 == 3? 0x5E:0x38)));
            };
            result = new String(chars).intern();
            switch (i) {
                default: 
                    strings[0] = result;
                    in = out;
                    out = "";
                    i = 1;
                    continue;
                case 0:
                    strings[1] = result;
                    in = out;
                    out = "";
                    i = 2;
                    continue;
                case 1:
                    strings[2] = result;
                    in = out;
                    out = "";
                    i = 3;
                    continue;
                case 2:
                    strings[3] = result;
                    in = out;
                    out = "";
                    i = 4;
                    continue;
                case 3:
                    strings[4] = result;
                    in = out;
                    out = "";
                    i = 5;
                    continue;
                case 4:
                    strings[5] = result;
                    in = out;
                    out = "";
                    i = 6;
                    continue;
                case 5:
                    strings[6] = result;
                    in = out;
                    out = "";
                    i = 7;
                    continue;
                case 6:
                    strings[7] = result;
                    in = out;
                    out = "";
                    i = 8;
                    continue;
                case 7:
                    strings[8] = result;
                    in = out;
                    out = "";
                    i = 9;
                    continue;
                case 8:
                    strings[9] = result;
                    in = out;
                    out = "";
                    i = 10;
                    continue;
                case 9:
                    strings[10] = result;
                    in = out;
                    out = "";
                    i = 11;
                    continue;
                case 10:
                    strings[11] = result;
                    in = out;
                    out = "";
                    i = 12;
                    continue;
                case 11:
                    strings[12] = result;
                    in = out;
                    out = "";
                    i = 13;
                    continue;
                case 12:
                    strings[13] = result;
                    in = out;
                    out = "";
                    i = 14;
                    continue;
                case 13:
                    strings[14] = result;
                    in = out;
                    out = "";
                    i = 15;
                    continue;
                case 14:
                    strings[15] = result;
                    in = out;
                    out = "";
                    i = 16;
                    continue;
                case 15:
                    strings[16] = result;
                    break;
            };
            break;
        };
        encodedStrings = strings;
    }

    protected DESedeCipher cipher;
    protected byte[] salt;
    protected int iterationCount = 10;

    // ---------------------------------------------------------------------
    // Constructor

    /**
     * Create a PasswordBasedCipher object.
     * 
     * @exception NoSuchAlgorithmException
     *                if the underlying cipher rejects the mode.
     * @exception NoSuchPaddingException
     *                if the underlying cipher rejects the padding.
     */
    public PBEWithMD5AndTripleDESCipher() throws NoSuchAlgorithmException,
            NoSuchPaddingException {

        // refuse to run unless the provider accepts this class
        if (!IBMJCE.isVerified(this.getClass())) {
            throw new SecurityException(encodedStrings[4]);
        }

        this.cipher = new DESedeCipher();
        // Configure the mode and padding of the underlying cipher.
        this.cipher.engineSetMode(encodedStrings[3]);
        this.cipher.engineSetPadding(encodedStrings[0]);
    }

    /**
     * Sets the cipher mode
     * 
     * @param mode
     *            The cipher mode.
     * 
     * @exception NoSuchAlgorithmException
     *                if the given cipher mode is not supported.
     */
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
        if (mode != null && !(mode.equalsIgnoreCase(encodedStrings[3])))
            throw new NoSuchAlgorithmException(encodedStrings[10] + mode); 
    }

    /**
     * Sets the cipher padding
     * 
     * @param padding
     *            The padding string.
     * 
     * @exception NoSuchPaddingException
     *                if the given padding is not supported.
     */
    protected void engineSetPadding(String padding)
            throws NoSuchPaddingException {
        if (padding != null && !(padding.equalsIgnoreCase(encodedStrings[0])))
            throw new NoSuchPaddingException(encodedStrings[1] + padding); 
    }

    /**
     * Get the block size.
     */
    protected int engineGetBlockSize() {
        return this.cipher.engineGetBlockSize();
    }

    /**
     * Get the cipher output size given an input size.
     */
    protected int engineGetOutputSize(int inputLen) {
        return this.cipher.engineGetOutputSize(inputLen);
    }

    /**
     * Get the IV of the underlying cipher.
     */
    protected byte[] engineGetIV() {
        return this.cipher.engineGetIV();
    }

    /**
     * Get the parameters with which this cipher was initialized.
     * 
     * @return the salt and iteration count as AlgorithmParameters, or null if
     *         no salt has been set yet.
     */
    protected AlgorithmParameters engineGetParameters() {
        AlgorithmParameters params = null;
        PBEParameterSpec pbeParameterSpec = null;
        if (this.salt == null) {
            return null;
        }
        pbeParameterSpec = new PBEParameterSpec(this.salt, this.iterationCount);
        try {
            params = AlgorithmParameters.getInstance(encodedStrings[13], encodedStrings[14]);
            params.init(pbeParameterSpec);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(encodedStrings[12]);
        } catch (InvalidParameterSpecException e) {
            throw new RuntimeException(pbeParameterSpec.getClass() + encodedStrings[16]); 
        } catch (NoSuchProviderException e) {
            throw new RuntimeException(encodedStrings[15]); 
        }
        return params;
    }

    /**
     * Initialize this cipher with an encoded key, opmode and a source of
     * entropy. A new salt is generated.
     * 
     * DECRYPT_MODE and UNWRAP_MODE need parameters and are refused here.
     * 
     * @param opmode
     *            the cipher mode
     * @param key
     *            the encoded input key
     * @param random
     *            the source of entropy
     * 
     * @exception InvalidKeyException
     *                if the input key is not valid or the mode needs
     *                parameters.
     */
    protected void engineInit(int opmode, Key key, java.security.SecureRandom random)
            throws InvalidKeyException {
        try {
            if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE)
                throw new InvalidKeyException(encodedStrings[2]); 
            engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
        } catch (InvalidAlgorithmParameterException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Derive the Triple DES key and IV from the password, salt and iteration
     * count and initialize the underlying DESedeCipher with them.
     * 
     * @exception InvalidAlgorithmParameterException
     *                if the given parameters are inappropriate for this
     *                cipher/SpiImpl.
     */
    protected void engineInit(int opmode, Key key,
            AlgorithmParameterSpec parameters, java.security.SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        if ((opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) && parameters == null) {
            throw new InvalidAlgorithmParameterException(encodedStrings[2]); 
        }
        if (key == null
                || !key.getAlgorithm().toUpperCase().startsWith(encodedStrings[7]))
            throw new InvalidKeyException(encodedStrings[6]); 

        byte[] keyBytes = key.getEncoded();

        if (parameters == null) {
            // Create a salt
            this.salt = new byte[8];
            random.nextBytes(salt);
        } else {
            if (!(parameters instanceof PBEParameterSpec))
                throw new InvalidAlgorithmParameterException(encodedStrings[9]); 

            // A salt has been given, so use it.
            this.salt = ((PBEParameterSpec) parameters).getSalt();
            if (this.salt.length != 8)
                throw new InvalidAlgorithmParameterException(encodedStrings[8]); 

            // Take the iterationCount
            this.iterationCount = ((PBEParameterSpec) parameters)
                    .getIterationCount();
        }

        // Begin derived key generation
        MD5 md5 = new MD5();

        // if both halves of the salt are equal, reorder the first half
        int i = 0;
        for (i = 0; i < 4; i++)
            if (salt[i] != salt[i + 4])
                break;
        if (i == 4) {
            for (i = 0; i < 2; i++) {
                byte ts = salt[i];
                salt[i] = salt[3 - i];
                salt[2] = ts;
            }
        }

        IvParameterSpec iv = null;
        byte[] derivedKey = null;

        for (i = 0; i < 2; i++) {
            byte[] t = new byte[salt.length / 2];
            System.arraycopy(salt, i * (salt.length / 2), t, 0, t.length);
            for (int j = 0; j < iterationCount; j++) {
                md5.engineUpdate(t, 0, t.length);
                md5.engineUpdate(keyBytes, 0, keyBytes.length);
                t = md5.engineDigest();
            }
            if (i == 0) {
                derivedKey = new byte[24];
                System.arraycopy(t, 0, derivedKey, 0, t.length);
            } else {
                System.arraycopy(t, 0, derivedKey, t.length, t.length / 2);
                iv = new IvParameterSpec(t, t.length / 2, t.length / 2);
            }
        }
        // Clear the password bytes.
        Arrays.fill(keyBytes, (byte) 0);
        // End derived key

        DESedeKey desedeKey = new DESedeKey(derivedKey);
        // Initialize the underlying cipher.
        this.cipher.engineInit(opmode, desedeKey, iv, random);
    }

    /**
     * Convert the given parameters to a PBEParameterSpec and delegate the
     * initialization.
     * 
     * @exception InvalidAlgorithmParameterException
     *                if the given parameters are inappropriate for this
     *                cipher/SpiImpl.
     */
    protected void engineInit(int opmode, Key key,
            AlgorithmParameters parameters, java.security.SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        PBEParameterSpec pbeParams = null;
        if (parameters != null) {
            try {
                pbeParams = parameters
                        .getParameterSpec(PBEParameterSpec.class);
            } catch (InvalidParameterSpecException e) {
                throw new InvalidAlgorithmParameterException(encodedStrings[11]); 
            }
        }
        engineInit(opmode, key, pbeParams, random);
    }

    /**
     * Continue with a previous cipher operation.
     */
    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
        return this.cipher.engineUpdate(input, inputOffset, inputLen);
    }

    /**
     * Continue with a previous cipher operation.
     */
    protected int engineUpdate(byte[] input, int inputOffset, int inputLen,
            byte[] output, int outputOffset) throws ShortBufferException {
        return this.cipher.engineUpdate(input, inputOffset, inputLen, output,
                outputOffset);
    }

    /**
     * Complete this cryptography operation.
     */
    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
            throws IllegalBlockSizeException, BadPaddingException {
        return this.cipher.engineDoFinal(input, inputOffset, inputLen);
    }

    /**
     * Complete this cryptography operation.
     */
    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen,
            byte[] output, int outputOffset) throws ShortBufferException,
            IllegalBlockSizeException, BadPaddingException {
        return this.cipher.engineDoFinal(input, inputOffset, inputLen, output,
                outputOffset);
    }

    /**
     * Get the key size in bits.
     */
    protected int engineGetKeySize(Key key) throws InvalidKeyException {
        return 168;
    }

    /**
     * Wrap a key.
     */
    protected byte[] engineWrap(Key key) throws IllegalBlockSizeException,
            InvalidKeyException {
        byte[] encodedKey = null;
        byte[] wrapped = null;
        try {
            encodedKey = key.getEncoded();
            if (encodedKey == null || encodedKey.length == 0)
                throw new InvalidKeyException(encodedStrings[5]); 
            wrapped = engineDoFinal(encodedKey, 0, encodedKey.length);
        } catch (BadPaddingException ee) {}
        return wrapped;
    }

    /**
     * Unwrap a key.
     */
    protected Key engineUnwrap(byte[] wrappedKey, String algorithm, int type)
            throws InvalidKeyException, NoSuchAlgorithmException {
        byte[] key;
        Key returnKey = null;

        try {
            key = engineDoFinal(wrappedKey, 0, wrappedKey.length);
        } catch (BadPaddingException pe) {
            throw new InvalidKeyException();
        } catch (IllegalBlockSizeException bse) {
            throw new InvalidKeyException();
        }

        switch (type) {
        case Cipher.SECRET_KEY:
            returnKey = ConstructKeys.createSecretKey(key, algorithm);
            break;
        case Cipher.PUBLIC_KEY:
            returnKey = ConstructKeys.generatePublicKey(key, algorithm);
            break;
        case Cipher.PRIVATE_KEY:
            returnKey = ConstructKeys.generatePrivateKey(key, algorithm);
            break;
        }

        return returnKey;
    }
}
