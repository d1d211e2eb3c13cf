/*
 * Implements a password-based cipher by deriving a DES key and IV from a password key and salt
 * through repeated hashing, then handing all data processing to a wrapped DESCipher. An init call
 * must run before update, doFinal, wrap or unwrap, since it chooses or accepts the salt, sets the
 * iteration count and keys the inner cipher. Mode and padding may only be the names in table
 * entries 12 and 0, the same names the inner cipher is built with. Block size, output size and IV
 * are read from the inner cipher, and parameters are built from the stored salt and count.
 */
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

public final class PBEWithMD2AndDESCipher extends CipherSpi
{
    /**
     * Inner cipher that does every update and final step; this class only prepares its key and IV.
     */
    protected DESCipher cipher;

    /**
     * Used when encrypting without parameters; a spec with a positive count replaces it, and that
     * value stays for later inits that pass no spec.
     */
    protected int iterationCount = 10;

    /**
     * Salt of the last init; null until then, which makes engineGetParameters return null.
     */
    protected byte[] salt;

    private static final String[] strings = new String[18];

    /**
     * Construction fails with SecurityException unless IBMJCE.isVerified accepts this class.
     */
    public PBEWithMD2AndDESCipher() throws NoSuchAlgorithmException, NoSuchPaddingException { if (!IBMJCE.isVerified(getClass())) {

            throw new SecurityException(strings[17]);
        }
        this.cipher = new DESCipher(strings[12], strings[0]);
    }

    @Override
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
        // A null mode is accepted and changes nothing; any other name must equal entry 12,
        // ignoring case.
        if ((mode != null) && (!mode.equalsIgnoreCase(strings[12]))) {
            throw new NoSuchAlgorithmException(strings[11] + mode);
        }
    }

    @Override
    protected void engineSetPadding(String padding) throws NoSuchPaddingException {
        if ((padding != null) && (!padding.equalsIgnoreCase(strings[0]))) {
            throw new NoSuchPaddingException(strings[1] + padding);
        }
    }

    @Override
    protected int engineGetBlockSize()
    {
        return this.cipher.engineGetBlockSize();
    }

    @Override
    protected int engineGetOutputSize(int inputLen) {
        return this.cipher.engineGetOutputSize(inputLen);
    }

    @Override
    protected byte[] engineGetIV() {
        return this.cipher.engineGetIV();
    }

    @Override
    protected AlgorithmParameters engineGetParameters() {
        AlgorithmParameters parameters = null;
        if (this.salt == null) return parameters;
        PBEParameterSpec pbeSpec = new PBEParameterSpec(this.salt, this.iterationCount);
        try {
            // Uses the algorithm in entry 13 from the provider in entry 9; each checked failure
            // becomes a RuntimeException because this method declares no checked exceptions.
            parameters = AlgorithmParameters.getInstance(strings[13], strings[9]);
            parameters.init(pbeSpec);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(strings[15]);
        } catch (InvalidParameterSpecException e) {
            throw new RuntimeException(pbeSpec.getClass() + strings[14]);
        } catch (NoSuchProviderException e) {
            throw new RuntimeException(strings[16]);
        }
        return parameters;
    }

    @Override
    protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
        // Decryption and unwrapping need the salt and count used at encryption, which this
        // overload cannot receive, so they are refused here.
        if ((opmode == Cipher.DECRYPT_MODE) || (opmode == Cipher.UNWRAP_MODE))
        {
            throw new InvalidKeyException(strings[7]);
        }
        try {
            // A null spec makes the main overload pick a random salt; for a null spec it throws
            // InvalidAlgorithmParameterException only in decrypt or unwrap mode, which was already
            // refused above.
            engineInit(opmode, key, (AlgorithmParameterSpec)null, random);
        } catch (InvalidAlgorithmParameterException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        if (((opmode == Cipher.DECRYPT_MODE) || (opmode == Cipher.UNWRAP_MODE)) && (params == null))
        {
            throw new InvalidAlgorithmParameterException(strings[7]);
        }
        try {
            // The key's algorithm, upper-cased, must start with entry 8; a null key fails the same
            // check.
            if ((key == null) || (!key.getAlgorithm().toUpperCase().startsWith(strings[8])))
            {
                throw new InvalidKeyException(strings[6]);
            }
            if (params == null) {
                // With no spec, 8 random bytes from the caller's SecureRandom become the salt, and
                // the current iterationCount is kept.
                this.salt = new byte[8];
                random.nextBytes(this.salt);
            } else {
                if (!(params instanceof PBEParameterSpec))
                {
                    throw new InvalidAlgorithmParameterException(strings[10]);
                }
                this.salt = ((PBEParameterSpec)params).getSalt();
                // Exactly 8 salt bytes are required, the same length as the generated salt.
                if (this.salt.length != 8)
                {
                    throw new InvalidAlgorithmParameterException(strings[5]);
                }
                // A zero or negative count would skip the hashing loop entirely, so it is refused.
                if (((PBEParameterSpec)params).getIterationCount() <= 0)
                {
                    throw new InvalidAlgorithmParameterException("Iteration count must be positive");
                }
                this.iterationCount = ((PBEParameterSpec)params).getIterationCount();
            }

            byte[] encodedKey = key.getEncoded();

            // The digest input is the password bytes followed by the salt; for example, a 6-byte
            // password and an 8-byte salt give a 14-byte array.
            byte[] keyAndSalt = new byte[encodedKey.length + this.salt.length];
            System.arraycopy(encodedKey, 0, keyAndSalt, 0, encodedKey.length);
            // The encoded password is wiped as soon as it has been copied.
            Arrays.fill(encodedKey, (byte)0);
            System.arraycopy(this.salt, 0, keyAndSalt, encodedKey.length, this.salt.length);

            MessageDigest digest = MessageDigest.getInstance(strings[4], strings[9]);

            byte[] derived = keyAndSalt;
            // Each round hashes the previous output, since digest() also resets the digest. Round
            // one hashes password plus salt, so the default count of 10 applies the digest ten
            // times in a row.
            for (int i = 0; i < this.iterationCount; i++) {
                digest.update(derived);
                derived = digest.digest();
            }

            // After the first round, derived refers to a new array returned by digest, so wiping
            // the combined input does not touch the key material.
            Arrays.fill(keyAndSalt, (byte)0);

            // First 8 bytes of the digest form the DES key, the next 8 the IV.
            DESKey desKey = new DESKey(derived);
            // IvParameterSpec takes bytes 8 to 15, so the digest must be at least 16 bytes long or
            // this constructor throws.
            AlgorithmParameterSpec ivSpec = new IvParameterSpec(derived, 8, 8);

            // The same opmode and random go to the inner cipher, which does all later data
            // processing.
            this.cipher.engineInit(opmode, desKey, ivSpec, random);
            // A missing digest algorithm or provider is reported unchecked, since neither
            // exception is declared by this method.
            return; } catch (NoSuchAlgorithmException e) { throw new RuntimeException(e.getMessage()); }
        catch (NoSuchProviderException e) { throw new RuntimeException(e.getMessage());
        }
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        try {
            // Pulls a PBEParameterSpec out of the parameters and reuses the spec overload; a null
            // object passes null through, which is refused there for decrypt or unwrap.
            engineInit(opmode, key, params == null ? null : (PBEParameterSpec)params.getParameterSpec(PBEParameterSpec.class), random);
        } catch (InvalidParameterSpecException e) {
            // Parameters that cannot yield a PBEParameterSpec are reported as invalid algorithm
            // parameters.
            throw new InvalidAlgorithmParameterException(strings[3]);
        }
    }

    @Override
    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
        return this.cipher.engineUpdate(input, inputOffset, inputLen);
    }

    @Override
    protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
        throws ShortBufferException
    {
        return this.cipher.engineUpdate(input, inputOffset, inputLen, output, outputOffset);
    }

    @Override
    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
        throws IllegalBlockSizeException, BadPaddingException
    {
        return this.cipher.engineDoFinal(input, inputOffset, inputLen);
    }

    @Override
    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
        throws ShortBufferException, IllegalBlockSizeException, BadPaddingException
    {
        return this.cipher.engineDoFinal(input, inputOffset, inputLen, output, outputOffset);
    }

    @Override
    protected int engineGetKeySize(Key key)
        throws InvalidKeyException
    {
        // Reports 56 for any key without inspecting it.
        return 56;
    }

    @Override
    protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
        byte[] wrapped = null;
        try {
            // A key with no encoding cannot be wrapped, so it is refused before the inner cipher
            // is used.
            byte[] encoded = key.getEncoded(); if ((encoded == null) || (encoded.length == 0))
            {
                throw new InvalidKeyException(strings[2]);
            }
            // Wrapping encrypts the key's encoding in one doFinal call using the inner cipher's
            // current key and IV.
            wrapped = engineDoFinal(encoded, 0, encoded.length);
        } catch (BadPaddingException e) {}


        return wrapped;
    }

    @Override
    protected Key engineUnwrap(byte[] wrappedKey, String algorithm, int keyType)
        throws InvalidKeyException, NoSuchAlgorithmException
    {
        Key key = null;
        try {
            // The wrapped bytes are decrypted first; padding and block-size failures both surface
            // as an InvalidKeyException with no message.
            wrappedKey = engineDoFinal(wrappedKey, 0, wrappedKey.length);
        } catch (BadPaddingException e) {
            throw new InvalidKeyException();
        } catch (IllegalBlockSizeException e) {
            throw new InvalidKeyException();
        }

        // ConstructKeys rebuilds the plain bytes according to keyType; a keyType other than the
        // three listed leaves key null, and null is returned.
        switch (keyType) {
        case Cipher.PUBLIC_KEY:
            key = ConstructKeys.generatePublicKey(wrappedKey, algorithm);
            break;
        case Cipher.PRIVATE_KEY:
            key = ConstructKeys.generatePrivateKey(wrappedKey, algorithm);
            break;
        case Cipher.SECRET_KEY:
            key = ConstructKeys.createSecretKey(wrappedKey, algorithm);
        }


        return key;
    }

    // Decodes the XOR-masked message table.
    static
    {
        for (int index = 0; index < strings.length; index++) {
            char[] chars = "".toCharArray();
            for (int m = 0; chars.length > m; m++) {
                int mask;
                // Each character is XORed with one of five masks chosen by its position modulo 5;
                // for example, position 6 uses the mask for 6 % 5 = 1.
                switch (m % 5) {
                case 0:
                    mask = 114; break;
                case 1:
                    mask = 83; break;
                case 2:
                    mask = 117; break;
                case 3:
                    mask = 82; break;
                default:
                    mask = 106;
                }
                chars[m] = ((char)(chars[m] ^ mask));
            }
            // Interning lets equal table entries share one String instance.
            strings[index] = new String(chars).intern();
        }
    }
}
