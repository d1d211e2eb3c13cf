/*
 * Static helpers that turn plain encoded key bytes, an algorithm name and a Cipher key-type
 * constant into a Key object. constructKey picks the builder by type. Public and private keys go
 * through KeyFactory, first with the provider named by strings[1] and then with any installed
 * provider, while secret keys wrap the bytes directly. The class holds no state beyond its message
 * strings, so the methods can be called in any order.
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

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

final class ConstructKeys {

    /**
     * Index 1 is the provider name tried first, and indexes 2 and 0 go before and after the
     * algorithm name in the no-such-algorithm message.
     */
    private static final String[] strings;
    static {
        strings = new String[3];

        StringBuilder sb = new StringBuilder();

        // Characters are XORed with a five-value cycle chosen by i % 5; for example, i = 11 gives
        // 11 % 5 = 1, which selects 48.
        for (int i = 0; i < sb.length(); i++) {
            sb.setCharAt(i, (char) (((int) sb.charAt(i)) ^ (i % 5 == 0
                        ? 120
                        : i % 5 == 1 ? 48 : i % 5 == 2 ? 108 : i % 5 == 3 ? 121 : 98)));
        }
        strings[0] = sb.toString().intern();

        sb = new StringBuilder();

        for (int i = 0; i < sb.length(); i++) {
            sb.setCharAt(i, (char) (((int) sb.charAt(i)) ^ (i % 5 == 0
                        ? 120
                        : i % 5 == 1 ? 48 : i % 5 == 2 ? 108 : i % 5 == 3 ? 121 : 98)));
        }
        strings[1] = sb.toString().intern();

        sb = new StringBuilder();

        for (int i = 0; i < sb.length(); i++) {
            sb.setCharAt(i, (char) (((int) sb.charAt(i)) ^ (i % 5 == 0
                        ? 120
                        : i % 5 == 1 ? 48 : i % 5 == 2 ? 108 : i % 5 == 3 ? 121 : 98)));
        }
        strings[2] = sb.toString().intern();

    }

    /**
     * Decodes an X.509 encoding. A missing provider or algorithm in the first lookup falls through
     * to the default lookup, and an invalid spec from either attempt becomes an
     * InvalidKeyException with the original as its cause.
     */
    final static PublicKey generatePublicKey(byte[] encodedKey,
            String algorithm)
            throws InvalidKeyException, NoSuchAlgorithmException {
        PublicKey returnKey = null;

        try {
            KeyFactory kf = KeyFactory.getInstance(algorithm, strings[1]);
            returnKey =
                    kf.generatePublic(new X509EncodedKeySpec(encodedKey));
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            // The second attempt lets any installed provider that supports the algorithm build the
            // key, so only a total absence of the algorithm reaches the NoSuchAlgorithmException
            // below.
            try {
                KeyFactory kf = KeyFactory.getInstance(algorithm);
                returnKey =
                        kf.generatePublic(new X509EncodedKeySpec(encodedKey));
            } catch (NoSuchAlgorithmException g) {
                throw new NoSuchAlgorithmException(strings[2] + algorithm + strings[0]);
            } catch (InvalidKeySpecException h) {
                throw new InvalidKeyException(h);
            }
        } catch (InvalidKeySpecException f) {
            throw new InvalidKeyException(f);
        }
        return returnKey;
    }

    /**
     * Same lookup order as generatePublicKey but decodes PKCS#8. The first attempt returns
     * directly, so returnKey is assigned only on the fallback path.
     */
    final static PrivateKey generatePrivateKey(byte[] encodedKey, String algorithm)
            throws InvalidKeyException, NoSuchAlgorithmException {
        PrivateKey returnKey = null;

        try {
            KeyFactory kf = KeyFactory.getInstance(algorithm, strings[1]);
            return (kf.generatePrivate(new PKCS8EncodedKeySpec(encodedKey)));
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            try {
                KeyFactory kf = KeyFactory.getInstance(algorithm);
                returnKey =
                        kf.generatePrivate(new PKCS8EncodedKeySpec(encodedKey));
            } catch (NoSuchAlgorithmException g) {
                throw new NoSuchAlgorithmException(strings[2] + algorithm + strings[0]);
            } catch (InvalidKeySpecException h) {
                throw new InvalidKeyException(h);
            }
        } catch (InvalidKeySpecException f) {
            throw new InvalidKeyException(f);
        }
        return (returnKey);
    }

    /**
     * Performs no decoding or checks; the bytes become the key material as given.
     */
    final static SecretKey createSecretKey(byte[] encodedKey, String algorithm) {
        return new SecretKeySpec(encodedKey, algorithm);
    }

    /**
     * Dispatches on the Cipher key-type constants PUBLIC_KEY, PRIVATE_KEY and SECRET_KEY and lets
     * each builder's exceptions propagate unchanged.
     */
    final static Key constructKey(byte[] encodedKey, String algorithm, int type)
            throws InvalidKeyException, NoSuchAlgorithmException {

        Key key = null;
        switch (type) {
            case javax.crypto.Cipher.PUBLIC_KEY: {
                key = generatePublicKey(encodedKey, algorithm);
                break;
            }
            case javax.crypto.Cipher.PRIVATE_KEY: {
                key = generatePrivateKey(encodedKey, algorithm);
                break;
            }
            case javax.crypto.Cipher.SECRET_KEY: {
                key = createSecretKey(encodedKey, algorithm);
                break;
            }
            // A type outside the three constants leaves key as null, so the caller receives null
            // rather than an exception.
            default:
        }
        return key;
    }
}
