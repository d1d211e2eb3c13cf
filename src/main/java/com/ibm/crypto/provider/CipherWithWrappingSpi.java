/*
 * Adds key wrapping to a cipher on top of the subclass's own engineDoFinal. engineWrap runs a
 * key's encoded bytes through engineDoFinal, and engineUnwrap decrypts wrapped bytes the same way
 * and rebuilds a key object according to the Cipher key-type constant it is given. Both rely on
 * the subclass having already been initialised in the matching wrap or unwrap mode, since they add
 * no setup of their own. Public and private keys are rebuilt through KeyFactory, first from the
 * provider named by strings[2] and then from any installed provider, while secret keys are built
 * directly from the raw bytes.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public abstract class CipherWithWrappingSpi extends CipherSpi {

    /**
     * Built once at class load. Index 0 is the message for a key without an encoding, index 2 is
     * the provider name handed to KeyFactory.getInstance, and indexes 1 and 3 go before and after
     * the algorithm name in the no-such-algorithm message.
     */
    private static final String[] strings;
    static {
        strings = new String[4];

        StringBuilder sb = new StringBuilder();

        // Each character is XORed with a value picked by i % 5 from a fixed cycle of five; for
        // example, i = 7 gives 7 % 5 = 2, which selects 34. The same cycle is used for all four
        // entries.
        for (int i = 0; i < sb.length(); i++) {
            sb.setCharAt(i, (char) (((int) sb.charAt(i)) ^ (i % 5 == 0
                        ? 13
                        : i % 5 == 1 ? 61 : i % 5 == 2 ? 34 : i % 5 == 3 ? 100 : 35)));
        }
        strings[0] = sb.toString().intern();

        sb = new StringBuilder();

        for (int i = 0; i < sb.length(); i++) {
            sb.setCharAt(i, (char) (((int) sb.charAt(i)) ^ (i % 5 == 0
                        ? 13
                        : i % 5 == 1 ? 61 : i % 5 == 2 ? 34 : i % 5 == 3 ? 100 : 35)));
        }
        strings[1] = sb.toString().intern();

        sb = new StringBuilder();

        for (int i = 0; i < sb.length(); i++) {
            sb.setCharAt(i, (char) (((int) sb.charAt(i)) ^ (i % 5 == 0
                        ? 13
                        : i % 5 == 1 ? 61 : i % 5 == 2 ? 34 : i % 5 == 3 ? 100 : 35)));
        }
        strings[2] = sb.toString().intern();

        sb = new StringBuilder();

        for (int i = 0; i < sb.length(); i++) {
            sb.setCharAt(i, (char) (((int) sb.charAt(i)) ^ (i % 5 == 0
                        ? 13
                        : i % 5 == 1 ? 61 : i % 5 == 2 ? 34 : i % 5 == 3 ? 100 : 35)));
        }
        strings[3] = sb.toString().intern();
    }

    /**
     * The whole encoding goes through engineDoFinal in a single call, so the wrapped result is
     * exactly the cipher output of the encoded bytes. Because the method is final, subclasses
     * change only the cipher, not how wrapping works.
     */
    @Override
    protected final byte[] engineWrap(Key key)
            throws IllegalBlockSizeException, InvalidKeyException {
        byte[] keyBytes = null;
        byte[] cipherText = null;

        try {
            keyBytes = key.getEncoded();
            // A key with a null or zero-length encoding has nothing to wrap, so it is rejected
            // before the cipher is touched.
            if ((keyBytes == null) || (keyBytes.length == 0)) {
                throw new InvalidKeyException(strings[0]);
            }
            cipherText = engineDoFinal(keyBytes, 0, keyBytes.length);
        } catch (BadPaddingException f) {}
        return (cipherText);
    }

    /**
     * Decryption happens in one engineDoFinal call. Padding and block-size failures both become an
     * InvalidKeyException with no cause or message, so the caller cannot tell which of the two
     * failed.
     */
    @Override
    protected final java.security.Key engineUnwrap(byte[] wrappedKey,
                                                   String wrappedKeyAlgorithm,
                                                   int wrappedKeyType)
            throws InvalidKeyException, NoSuchAlgorithmException {

        Key key = null;
        byte[] encodedKey = null;

        try {
            encodedKey = engineDoFinal(wrappedKey, 0, wrappedKey.length);
        } catch (BadPaddingException f) {
            throw new InvalidKeyException();
        } catch (IllegalBlockSizeException g) {
            throw new InvalidKeyException();
        }

        // The decrypted bytes are read according to the Cipher constant: X.509 for public keys,
        // PKCS#8 for private keys and raw bytes for secret keys. Any other type leaves key as
        // null, and null is returned.
        switch (wrappedKeyType) {
            case javax.crypto.Cipher.PUBLIC_KEY: {
                key = generatePublicKey(encodedKey, wrappedKeyAlgorithm);
                break;
            }
            case javax.crypto.Cipher.PRIVATE_KEY: {
                key = generatePrivateKey(encodedKey, wrappedKeyAlgorithm);
                break;
            }
            case javax.crypto.Cipher.SECRET_KEY: {
                key = createSecretKey(encodedKey, wrappedKeyAlgorithm);
                break;
            }
            default:
        }
        return (key);
    }

    /**
     * If the named provider is missing or lacks the algorithm, the same X.509 decoding is retried
     * with the default provider lookup. A malformed encoding in either attempt is rethrown as an
     * InvalidKeyException that keeps the spec exception as its cause.
     */
    private final PublicKey generatePublicKey(byte[] encodedKey,
                                              String algorithm)
            throws InvalidKeyException, NoSuchAlgorithmException {
        PublicKey returnKey = null;

        try {
            KeyFactory kf = KeyFactory.getInstance(algorithm, strings[2]);
            returnKey =
                    kf.generatePublic(new X509EncodedKeySpec(encodedKey));
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            try {
                KeyFactory kf = KeyFactory.getInstance(algorithm);
                returnKey =
                        kf.generatePublic(new X509EncodedKeySpec(encodedKey));
            } catch (NoSuchAlgorithmException g) {
                // This is reached only when no provider at all offers the algorithm; the message
                // puts the algorithm name between strings[1] and strings[3].
                throw new NoSuchAlgorithmException(strings[1] + algorithm + strings[3]);
            } catch (InvalidKeySpecException h) {
                throw new InvalidKeyException(h);
            }
        } catch (InvalidKeySpecException f) {
            throw new InvalidKeyException(f);
        }
        return returnKey;
    }

    /**
     * Follows the same two-step provider lookup as generatePublicKey but decodes PKCS#8. A
     * successful first attempt returns straight away, so returnKey is used only on the fallback
     * path.
     */
    private final PrivateKey generatePrivateKey(byte[] encodedKey, String algorithm)
            throws InvalidKeyException, NoSuchAlgorithmException {
        PrivateKey returnKey = null;

        try {
            KeyFactory kf = KeyFactory.getInstance(algorithm, strings[2]);
            return (kf.generatePrivate(new PKCS8EncodedKeySpec(encodedKey)));
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            try {
                KeyFactory kf = KeyFactory.getInstance(algorithm);
                returnKey =
                        kf.generatePrivate(new PKCS8EncodedKeySpec(encodedKey));
            } catch (NoSuchAlgorithmException g) {
                throw new NoSuchAlgorithmException(strings[1] + algorithm + strings[3]);
            } catch (InvalidKeySpecException h) {
                throw new InvalidKeyException(h);
            }
        } catch (InvalidKeySpecException f) {
            throw new InvalidKeyException(f);
        }
        return (returnKey);
    }

    /**
     * The decrypted bytes become the key material unchanged under the given algorithm name, with
     * no key factory involved.
     */
    private final SecretKey createSecretKey(byte[] encodedKey, String algorithm) {
        return new SecretKeySpec(encodedKey, algorithm);
    }
}
