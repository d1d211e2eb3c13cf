/*
 * Password-based cipher that turns a password key and an 8-byte salt into an RC2 key and IV, then
 * passes all data processing to an internal RC2 instance. Initialization runs through the
 * AlgorithmParameterSpec overload: the other two init overloads convert or default their
 * parameters and call it. That overload hashes password plus salt repeatedly and splits the digest
 * into an 8-byte key and an 8-byte IV. The salt and iteration count stay in fields so
 * engineGetParameters can report them after init. Wrapping and unwrapping reuse engineDoFinal, and
 * the algorithm names and most messages come from the strings table built in the static
 * initializer.
 */
package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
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
 * <p>This class implements the Password-Based Encryption/Decryption
 * mechanism used in PKCS #5, using MD5 and RC2 with 64-bit initialization
 * vector for encryption.
 *
 */
public final class PBEWithMD5AndRC2 extends CipherSpi
{
    /**
     * The RC2 engine that does every update and final call; it is built once in the constructor
     * and reinitialized with a new key and IV on each engineInit.
     */
    protected RC2 cipher = null;
    /**
     * Starts at 10 and is replaced only when a PBEParameterSpec is given; an init without
     * parameters keeps the last value.
     */
    protected int iterationCount = 10;
    /**
     * Null until an init gets past the key check; it then holds either fresh random bytes or the
     * spec's salt.
     */
    protected byte[] salt = null;

    public PBEWithMD5AndRC2 () throws NoSuchAlgorithmException,
        NoSuchPaddingException
    {
        // Construction fails with a SecurityException when IBMJCE.isVerified rejects this class,
        // before any RC2 instance is made.
        if (!IBMJCE.isVerified (getClass()))
            throw new SecurityException (strings[17]);

        // The mode and padding names passed here are the same entries the two setters accept, so
        // those setters can only confirm this fixed choice.
        cipher = new RC2 (strings[1], strings[2]);
    }

    protected void engineSetMode (String mode) throws NoSuchAlgorithmException
    {
        // Null keeps the current mode; any other name must match strings[1] ignoring case, because
        // the mode cannot be changed.
        if ((mode != null) && (!mode.equalsIgnoreCase (strings[1])))
            throw new NoSuchAlgorithmException (strings[0] + mode);
    }

    protected void engineSetPadding (String padding) throws
            NoSuchPaddingException
    {
        // As with the mode, null or a case-insensitive match of strings[2] is accepted and nothing
        // changes.
        if ((padding != null) && (!padding.equalsIgnoreCase (strings[2])))
            throw new NoSuchPaddingException (strings[3] + padding);
    }

    protected int engineGetBlockSize ()
    {
        return cipher.engineGetBlockSize ();
    }

    // Delegated to the RC2 cipher

    protected int engineGetOutputSize (int inputLen)
    {
        return cipher.engineGetOutputSize (inputLen);
    }

    // Delegated to the RC2 cipher

    protected byte[] engineGetIV ()
    {
        return cipher.engineGetIV ();
    }

    // Delegated to the RC2 cipher

    protected AlgorithmParameters engineGetParameters ()
    {
        PBEParameterSpec algorithmParameterSpec = null;
        AlgorithmParameters algorithmParameters = null;
        // Before any init has set a salt there is nothing to report, so callers get null.
        if (salt == null)
            return null;

        algorithmParameterSpec = new PBEParameterSpec (salt, iterationCount);

        try {
            // The three checked exceptions below are turned into RuntimeException because this
            // method's signature declares none.
            algorithmParameters = AlgorithmParameters.getInstance (strings[5], strings[4]);

            algorithmParameters.init (algorithmParameterSpec);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException (strings[6]);
        }
        catch (InvalidParameterSpecException e) {
            throw new RuntimeException (algorithmParameterSpec.getClass () +
                        strings[8]);
        }
        catch (NoSuchProviderException e) {
            throw new RuntimeException (strings[7]);
        }
        return algorithmParameters;
    }

    // Decryption and unwrapping need the salt, so they require parameters

    protected void engineInit (int opmode, Key key,
        java.security.SecureRandom random)
        throws InvalidKeyException
    {
        if ((opmode == Cipher.DECRYPT_MODE) || (opmode == Cipher.UNWRAP_MODE))
            throw new InvalidKeyException (strings[12]);

        try {
            engineInit (opmode, key, (AlgorithmParameterSpec) null, random);
        }
        catch (InvalidAlgorithmParameterException e) {
            // The spec overload may throw InvalidAlgorithmParameterException, but this signature
            // cannot declare it, so it is rethrown unchecked.
            throw new RuntimeException (e.getMessage ());
        }
    }

    protected void engineInit (int opmode, Key key,
        AlgorithmParameterSpec params, java.security.SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        // Without a spec there is no salt to reproduce the encrypting key, and a random salt would
        // derive a different key.
        if (((opmode == Cipher.DECRYPT_MODE) || (opmode == Cipher.UNWRAP_MODE)) &&
            (params == null))
            throw new InvalidAlgorithmParameterException (strings[12]);

        try {
            byte derived[], dataToHash[], password[];

            // The key must be non-null, and its upper-cased algorithm name must start with
            // strings[15], so longer names with that prefix also pass.
            if ((key == null) ||
                (!key.getAlgorithm ().toUpperCase ().startsWith (strings[15])))
                throw new InvalidKeyException (strings[11]);

            if (params == null) {
                // Encryption without parameters picks a random 8-byte salt; the caller must supply
                // random and must read the salt back through engineGetParameters in order to
                // decrypt later.
                salt = new byte [8];
                random.nextBytes (salt);
            }
            else {
                if (!(params instanceof PBEParameterSpec))
                    throw new InvalidAlgorithmParameterException
                        (strings[13]);

                salt = ((PBEParameterSpec) params).getSalt ();
                // Exactly 8 salt bytes are required, and the iteration count must be at least 1.
                if (salt.length != 8)
                    throw new InvalidAlgorithmParameterException (strings[16]);
                if (((PBEParameterSpec) params).getIterationCount () <= 0)
                    throw new InvalidAlgorithmParameterException ("Iteration count must be positive");

                iterationCount = ((PBEParameterSpec) params).getIterationCount ();
            }

            password = key.getEncoded();
            // The hash input is the password followed by the salt; a 5-byte password and an 8-byte
            // salt give 13 bytes.
            dataToHash = new byte[password.length + salt.length];

            System.arraycopy(password, 0, dataToHash, 0, password.length);

            // The password bytes are zeroed as soon as they have been copied into the hash input.
            Arrays.fill(password, (byte)0);

            System.arraycopy(salt, 0, dataToHash, password.length, salt.length);

            {
                MessageDigest md = MessageDigest.getInstance (strings[14], strings[4]);
                derived = dataToHash;
                // Each round hashes only the previous result, because digest() resets md. With a
                // count of 10, the 13-byte input is hashed once and each digest result is hashed
                // nine more times.
                for (int i = 0; i < iterationCount; i++) {
                    md.update (derived);
                    derived = md.digest();
                }
            }

            // Clearing the input leaves derived untouched, since the count is at least 1 and
            // derived is therefore a digest result, not this array.
            Arrays.fill(dataToHash, (byte)0);

            // The first 8 digest bytes become the RC2 key and bytes 8 to 15 become the IV, so the
            // digest must be at least 16 bytes long.
            RC2SecretKey sk =
                new RC2SecretKey (Arrays.copyOf (derived, 8));
            AlgorithmParameterSpec aps =
                 // 64-bit IV for RC2 APS
                new IvParameterSpec (derived, 8, 8);

            // The same password, salt and count give the same key and IV, which lets a decrypting
            // init reproduce the encrypting state.
            cipher.engineInit (opmode, sk, aps, random);
        }
        catch (NoSuchAlgorithmException ex) {
            throw new RuntimeException (ex.getMessage ());
        }
        catch (NoSuchProviderException e) {
            throw new RuntimeException (e.getMessage ());
        }
    }

    protected void engineInit (int opmode, Key key,
        AlgorithmParameters params, java.security.SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        AlgorithmParameterSpec aps = null;

        if (params != null) {
            try {
                // Only a PBEParameterSpec view is requested; parameters that cannot produce one
                // are rejected as invalid.
                aps = params.getParameterSpec (PBEParameterSpec.class);
            }
            catch (InvalidParameterSpecException e) {
                throw new InvalidAlgorithmParameterException (strings[9]);
            }
        }

        // A null AlgorithmParameters becomes a null spec, so the random-salt rule and the decrypt
        // rejection of the spec overload apply unchanged.
        engineInit (opmode, key, aps, random);
    }

    protected byte[] engineUpdate (byte[] input, int inputOffset, int inputLen)
    {
        // Delegated to the RC2 cipher
        return cipher.engineUpdate (input, inputOffset, inputLen);
    }

    protected int engineUpdate (byte[] input, int inputOffset, int inputLen,
                byte[] output, int outputOffset) throws ShortBufferException
    {

        // Delegated to the RC2 cipher
        return cipher.engineUpdate (input, inputOffset, inputLen, output,
                    outputOffset);
    }

    protected byte[] engineDoFinal (byte[] input, int inputOffset,
                int inputLen)
                throws IllegalBlockSizeException, BadPaddingException
    {
        // Delegated to the RC2 cipher
        return cipher.engineDoFinal (input, inputOffset, inputLen);
    }

    protected int engineDoFinal (byte[] input, int inputOffset, int inputLen,
                byte[] output, int outputOffset) throws ShortBufferException,
                IllegalBlockSizeException, BadPaddingException
    {

        // Delegated to the RC2 cipher
        return cipher.engineDoFinal (input, inputOffset, inputLen, output,
                    outputOffset);
    }

    protected int engineGetKeySize (Key key) throws InvalidKeyException
    {
        // The key argument is ignored, and the same size is reported for every key.
        return 128;             // Return a "reasonable" value
    }

    protected byte[] engineWrap (Key key)
			throws IllegalBlockSizeException, InvalidKeyException
    {
        byte [] result = null;
        try {
            byte encoded [] = key.getEncoded();
	    // A key whose encoding is null or empty is refused before any encryption.
	    if (encoded == null || encoded.length == 0) {
	        throw new InvalidKeyException(strings[10]);
	    }
            // The wrapped form is the key's encoding run through this cipher's final step, so the
            // cipher must already be initialized for wrapping; a BadPaddingException leaves result
            // null.
            result = engineDoFinal (encoded, 0, encoded.length);
        } catch (BadPaddingException bpe) {
        // ignored; null is returned
        }
    return result;
    }

    protected Key engineUnwrap (byte[] wrappedKey,
                String wrappedKeyAlgorithm, int wrappedKeyType)
        throws InvalidKeyException, NoSuchAlgorithmException
    {
        Key key = null;
        byte encoded [] = null;

        try {
            // Both decryption failures surface as an InvalidKeyException with no message, so
            // callers cannot tell a padding error from a length error.
            encoded = engineDoFinal (wrappedKey, 0, wrappedKey.length);
        } catch (BadPaddingException ex) {
        // An InvalidKeyException should do it
        throw new InvalidKeyException();
    } catch (IllegalBlockSizeException ex) {
        // An InvalidKeyException should do it
        throw new InvalidKeyException();
    }

    // ConstructKeys rebuilds the decrypted bytes according to the requested key type; any other
    // type value leaves key null, and null is returned.
    switch (wrappedKeyType)
    {
    case Cipher.PRIVATE_KEY:
        key = ConstructKeys.generatePrivateKey(encoded, wrappedKeyAlgorithm);
        break;

    case Cipher.PUBLIC_KEY:
        key = ConstructKeys.generatePublicKey(encoded, wrappedKeyAlgorithm);
        break;

    case Cipher.SECRET_KEY:
        key = ConstructKeys.createSecretKey(encoded, wrappedKeyAlgorithm);
        break;
            }

        return  key;
    }

    private static final String[] strings;

    static {
        // Holds the 18 decoded entries; every index used elsewhere in the class points into this
        // array, so the entries must keep their order.
        String[] decode = new String[18];
        String[] encoded = {
            "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", ""
        };
        for (int index = 0; index < encoded.length; index++) {
            char[] ca = encoded[index].toCharArray();
            int max = ca.length;

            // The strings are stored XOR-ed with a repeating five-value key
            for (int len = 0; len < max; len++) {
                // The character being decoded
                int c = ca[len];

                // The character's position modulo 5 picks which constant it is XORed with, so the
                // sequence restarts every five characters.
                switch(len % 5) {
                    case 0:
                        c ^= 57;
                        break;
                    case 1:
                        c ^= 37;
                        break;
                    case 2:
                        c ^= 89;
                        break;
                    case 3:
                        c ^= 23;
                        break;
                    default:
                        c ^= 23;
                }

                ca[len] = (char)c;
            }
            // Decoded strings are interned, and the array is assigned to strings only after every
            // entry has been decoded.
            decode[index] = new String(ca).intern();
        }
        strings = decode;
    }
}
