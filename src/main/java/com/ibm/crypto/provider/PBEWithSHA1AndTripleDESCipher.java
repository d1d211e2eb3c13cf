/*
 * Implements a password-based cipher. It derives a triple-DES key and IV from a password, salt and
 * iteration count, then hands all encryption and decryption to an inner DESedeCipher whose mode
 * and padding are fixed in the constructor. An engineInit overload first settles the salt and
 * count: it generates them or takes them from a PBEParameterSpec or AlgorithmParameters. It then
 * hashes each salt half with the password to build the 24-byte key and 8-byte IV. The salt and
 * count stay in fields after init, so engineGetParameters can report them. Update and final calls
 * forward to the inner cipher, and wrap and unwrap reuse engineDoFinal.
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

public final class PBEWithSHA1AndTripleDESCipher
    extends CipherSpi
{
    /**
     * Inner cipher that does all block processing; its mode and padding are set once in the
     * constructor, and the setters here never change them.
     */
    protected DESedeCipher cipher;
    /**
     * Salt from the latest init, null until then, so engineGetParameters returns null before any
     * init; derivation may rewrite its first bytes in place.
     */
    protected byte[] salt;
    /**
     * Starts at 10 and is replaced only when an init receives a PBEParameterSpec, so an init with
     * generated salt keeps the count from any earlier init on the same object.
     */
    protected int iterationCount = 10;
    /**
     * Length of the salt generated when no parameters are given; 20 bytes split into two 10-byte
     * halves.
     */
    private static final int saltLength = 20;
    /**
     * Message and name table filled once by the static initializer and read at fixed positions 0
     * to 17 throughout the class.
     */
    private static final String strings[];

    public PBEWithSHA1AndTripleDESCipher()
        throws NoSuchAlgorithmException, NoSuchPaddingException
    {
        // Construction throws SecurityException unless IBMJCE.isVerified accepts this class,
        // before any cipher state exists.
        if(!IBMJCE.isVerified(getClass()))
            throw new SecurityException(strings[4]);
        cipher = new DESedeCipher();
        cipher.engineSetMode(strings[3]);
        cipher.engineSetPadding(strings[2]);
    }

    /**
     * Accepts only null or the one mode name fixed in the constructor, compared
     * case-insensitively; an accepted value changes nothing, since the inner cipher is never
     * reconfigured.
     */
    protected void engineSetMode(String mode)
        throws NoSuchAlgorithmException
    {
        if(mode != null && !mode.equalsIgnoreCase(strings[3]))
            throw new NoSuchAlgorithmException(strings[12] + mode);
        else
            return;
    }

    /**
     * Same rule as engineSetMode: null or the fixed padding name passes, anything else throws, and
     * nothing changes.
     */
    protected void engineSetPadding(String padding) throws NoSuchPaddingException
    {
        if(padding != null && !padding.equalsIgnoreCase(strings[2]))
            throw new NoSuchPaddingException(strings[1] + padding);
        else
            return;
    }

    /**
     * Block size, output size and IV all come from the inner cipher; the IV is the one derived
     * from the salt at the latest init.
     */
    protected int engineGetBlockSize()
    {
        return cipher.engineGetBlockSize();
    }

    protected int engineGetOutputSize(int inputLen)
    {
        return cipher.engineGetOutputSize(inputLen);
    }

    protected byte[] engineGetIV()
    {
        return cipher.engineGetIV();
    }

    /**
     * Rebuilds the parameters from the salt and iterationCount fields on each call, so the result
     * matches the latest init; a lookup failure becomes an unchecked RuntimeException.
     */
    protected AlgorithmParameters engineGetParameters()
    {
        if(salt == null)
            return null;
        PBEParameterSpec pbeSpec = new PBEParameterSpec(salt, iterationCount);
        try
        {
            AlgorithmParameters algorithmParameters = AlgorithmParameters.getInstance(strings[16], strings[6]);
            algorithmParameters.init(pbeSpec);
            return algorithmParameters;
        }
        catch(NoSuchAlgorithmException e)
        {
            throw new RuntimeException(strings[13]);
        }
        catch(InvalidParameterSpecException e)
        {
            throw new RuntimeException((pbeSpec.getClass() + strings[15]));
        }
        catch(NoSuchProviderException e)
        {
            throw new RuntimeException(strings[14]);
        }
    }

    /**
     * Without parameters only encryption or wrapping can go ahead, because a fresh random salt is
     * generated and decryption would need the peer's salt.
     */
    protected void engineInit(int opmode, Key key, SecureRandom random)
        throws InvalidKeyException
    {
        if(opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE)
            throw new InvalidKeyException(strings[8]);
        try
        {
            // The null spec selects salt generation in the main overload; its checked parameter
            // exception is rethrown unchecked to fit this overload's signature.
            engineInit(opmode, key, (AlgorithmParameterSpec)null, random);
        }
        catch(InvalidAlgorithmParameterException e)
        {
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Main init path, which the other two overloads reach. It checks the key's algorithm name,
     * settles salt and iteration count, derives the key and IV, then initializes the inner cipher
     * with them.
     */
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec paramSpec, SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        if((opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) && paramSpec == null)
            throw new InvalidAlgorithmParameterException(strings[8]);
        try
        {
            // Only the prefix of the upper-cased algorithm name is checked; the key's encoded
            // bytes serve as the password.
            if(key == null || !key.getAlgorithm().toUpperCase().startsWith(strings[10]))
                throw new InvalidKeyException(strings[9]);
            byte password[] = key.getEncoded();
            if(paramSpec == null)
            {
                // random must be non-null here, since it fills the new salt.
                salt = new byte[saltLength];
                random.nextBytes(salt);
            } else
            if(paramSpec instanceof PBEParameterSpec)
            {
                salt = ((PBEParameterSpec)paramSpec).getSalt();
                // At least 8 bytes are needed because the check below reads bytes 0 through 7.
                if(salt.length < 8)
                    throw new InvalidAlgorithmParameterException(strings[5]);
                iterationCount = ((PBEParameterSpec)paramSpec).getIterationCount();
            } else
            {
                throw new InvalidAlgorithmParameterException(strings[7]);
            }
            // Digest algorithm and provider names come from the string table; a missing one
            // surfaces as RuntimeException from the catches below.
            MessageDigest digest = MessageDigest.getInstance(strings[11], strings[6]);
            int index;
            // Compares bytes 0 to 3 with bytes 4 to 7 only, whatever the salt length; index
            // reaches 4 only when all four pairs match.
            for(index = 0; index < 4 && salt[index] == salt[index + 4]; index++);
            // both salt halves are equal: scramble the first half
            if(index == 4)
                for(int pos = 0; pos < 2; pos++)
                {
                    // Traced for first bytes a b c d: pass 0 gives d b a d, and pass 1 gives d a b
                    // d. Only bytes 0 to 2 change, and the change lands in the salt array held in
                    // the field.
                    byte tmp = salt[pos];
                    salt[pos] = salt[3 - pos];
                    salt[2] = tmp;
                }

            byte derivedKey[] = null;
            IvParameterSpec iv = null;
            // each salt half is hashed separately; the first gives 16 key bytes, the second the last 8 key bytes and the IV
            for(int half = 0; half < 2; half++)
            {
                // Each half is salt.length / 2 bytes. With 20 bytes the halves are bytes 0 to 9
                // and 10 to 19; with an odd length such as 9 they are bytes 0 to 3 and 4 to 7, and
                // the last byte is unused.
                byte hash[] = new byte[salt.length / 2];
                System.arraycopy(salt, half * (salt.length / 2), hash, 0, hash.length);
                // Each round hashes the previous value followed by the password. The result must
                // hold at least 16 bytes for the copies below, so iterationCount must be at least
                // one unless the half itself is that long.
                for(int iteration = 0; iteration < iterationCount; iteration++)
                {
                    digest.update(hash);
                    digest.update(password);
                    hash = digest.digest();
                }

                if(half == 0)
                {
                    // Allocated on the first half only; the continue skips the IV step, so the
                    // second half fills key bytes 16 to 23.
                    derivedKey = new byte[24];
                    System.arraycopy(hash, 0, derivedKey, 0, 16);
                    continue;
                }
                System.arraycopy(hash, 0, derivedKey, 16, 8);
                // The IV takes bytes 8 to 15 of the second hash, right after the 8 bytes used for
                // the key.
                iv = new IvParameterSpec(hash, 8, 8);
            }

            // Clears the array returned by getEncoded once both halves are hashed.
            Arrays.fill(password, (byte)0);
            DESedeKey desKey = new DESedeKey(derivedKey);
            // The inner cipher receives the derived key and IV, along with the caller's opmode and
            // random source.
            cipher.engineInit(opmode, desKey, iv, random);
        }
        catch(NoSuchAlgorithmException e)
        {
            throw new RuntimeException(e.getMessage());
        }
        catch(NoSuchProviderException e)
        {
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Converts AlgorithmParameters to a PBEParameterSpec. Null params reach the main overload as a
     * null spec, which generates salt for encryption and throws for decryption.
     */
    protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        PBEParameterSpec pbeSpec = null;
        if(params != null)
            try
            {
                pbeSpec = params.getParameterSpec(PBEParameterSpec.class);
            }
            catch(InvalidParameterSpecException e)
            {
                throw new InvalidAlgorithmParameterException(strings[17]);
            }
        engineInit(opmode, key, pbeSpec, random);
    }

    /**
     * Update and final calls forward unchanged to the inner cipher; this class keeps no data of
     * its own between them.
     */
    protected byte[] engineUpdate(byte input[], int inputOffset, int inputLen)
    {
        return cipher.engineUpdate(input, inputOffset, inputLen);
    }

    protected int engineUpdate(byte input[], int inputOffset, int inputLen, byte output[], int outputOffset)
        throws ShortBufferException
    {
        return cipher.engineUpdate(input, inputOffset, inputLen, output, outputOffset);
    }

    protected byte[] engineDoFinal(byte input[], int inputOffset, int inputLen)
        throws IllegalBlockSizeException, BadPaddingException
    {
        return cipher.engineDoFinal(input, inputOffset, inputLen);
    }

    protected int engineDoFinal(byte input[], int inputOffset, int inputLen, byte output[], int outputOffset)
        throws ShortBufferException, IllegalBlockSizeException, BadPaddingException
    {
        return cipher.engineDoFinal(input, inputOffset, inputLen, output, outputOffset);
    }

    /**
     * Returns 168 for any key without looking at it.
     */
    protected int engineGetKeySize(Key key)
        throws InvalidKeyException
    {
        return 168;
    }

    /**
     * Encrypts the key's encoded form in one engineDoFinal call. A key with a null or empty
     * encoding is rejected, and a BadPaddingException leaves the result null.
     */
    protected byte[] engineWrap(Key key)
        throws IllegalBlockSizeException, InvalidKeyException
    {
        byte wrapped[] = null;
        try
        {
            byte encoded[] = key.getEncoded();
            if(encoded == null || encoded.length == 0)
                throw new InvalidKeyException(strings[0]);
            wrapped = engineDoFinal(encoded, 0, encoded.length);
        }
        catch(BadPaddingException e) { }
        return wrapped;
    }

    /**
     * Decrypts with engineDoFinal and turns padding or block-size failures into
     * InvalidKeyException without a message, then rebuilds a key of the requested type.
     */
    protected Key engineUnwrap(byte wrappedKey[], String algorithm, int keyType)
        throws InvalidKeyException, NoSuchAlgorithmException
    {
        byte encoded[] = null;
        Key key = null;
        try
        {
            encoded = engineDoFinal(wrappedKey, 0, wrappedKey.length);
        }
        catch(BadPaddingException e)
        {
            throw new InvalidKeyException();
        }
        catch(IllegalBlockSizeException e)
        {
            throw new InvalidKeyException();
        }
        // keyType values other than the three Cipher key constants match no case and return null.
        switch(keyType)
        {
        case Cipher.PUBLIC_KEY:
            key = ConstructKeys.generatePublicKey(encoded, algorithm);
            break;

        case Cipher.PRIVATE_KEY:
            key = ConstructKeys.generatePrivateKey(encoded, algorithm);
            break;

        case Cipher.SECRET_KEY:
            key = ConstructKeys.createSecretKey(encoded, algorithm);
            break;
        }
        return key;
    }

    /**
     * Fills the string table. Each pass turns s into a string, stores it at target[index], then
     * picks the next index and state; starting from state -1, entries go to indexes 0 through 17
     * in order.
     */
    static
    {
        String as[] = new String[18];
        String target[] = as;
        int index = 0;
        String s = "";
        int state = -1;
        while(true)
        {
            char ac[] = s.toCharArray();
            for(int pos = 0; pos < ac.length; pos++)
            {
                int mask;
                // The XOR mask cycles by character position in steps of five, so positions 0 and 5
                // share a mask.
                switch(pos % 5)
                {
                case 0:
                    mask = 44;
                    break;

                case 1:
                    mask = 55;
                    break;

                case 2:
                    mask = 23;
                    break;

                case 3:
                    mask = 66;
                    break;

                default:
                    mask = 110;
                    break;
                }
                ac[pos] = (char)(ac[pos] ^ mask);
            }
            // Interned so that equal decoded values share one instance.
            String decoded = new String(ac).intern();
            // The default case handles only the first pass, from state -1; each numbered state k
            // stores entry k + 1 and moves to state k + 1.
            switch(state)
            {
            case 0:
                target[index] = decoded;
                target = as;
                index = 2;
                s = "";
                state = 1;
                continue;

            case 1:
                target[index] = decoded;
                target = as;
                index = 3;
                s = "";
                state = 2;
                continue;

            case 2:
                target[index] = decoded;
                target = as;
                index = 4;
                s = "";
                state = 3;
                continue;

            case 3:
                target[index] = decoded;
                target = as;
                index = 5;
                s = "";
                state = 4;
                continue;

            case 4:
                target[index] = decoded;
                target = as;
                index = 6;
                s = "";
                state = 5;
                continue;

            case 5:
                target[index] = decoded;
                target = as;
                index = 7;
                s = "";
                state = 6;
                continue;

            case 6:
                target[index] = decoded;
                target = as;
                index = 8;
                s = "";
                state = 7;
                continue;

            case 7:
                target[index] = decoded;
                target = as;
                index = 9;
                s = "";
                state = 8;
                continue;

            case 8:
                target[index] = decoded;
                target = as;
                index = 10;
                s = "";
                state = 9;
                continue;

            case 9:
                target[index] = decoded;
                target = as;
                index = 11;
                s = "";
                state = 10;
                continue;

            case 10:
                target[index] = decoded;
                target = as;
                index = 12;
                s = "";
                state = 11;
                continue;

            case 11:
                target[index] = decoded;
                target = as;
                index = 13;
                s = "";
                state = 12;
                continue;

            case 12:
                target[index] = decoded;
                target = as;
                index = 14;
                s = "";
                state = 13;
                continue;

            case 13:
                target[index] = decoded;
                target = as;
                index = 15;
                s = "";
                state = 14;
                continue;

            case 14:
                target[index] = decoded;
                target = as;
                index = 16;
                s = "";
                state = 15;
                continue;

            case 15:
                target[index] = decoded;
                target = as;
                index = 17;
                s = "";
                state = 16;
                continue;

            // Entry 17 is the last; the table is published to strings only here, and the break
            // after the switch ends the loop.
            case 16:
                target[index] = decoded;
                strings = as;
                break;

            default:
                target[index] = decoded;
                target = as;
                index = 1;
                s = "";
                state = 0;
                continue;
            }
            break;
        }
    }
}
