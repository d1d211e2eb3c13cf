/*
 * Builds the provider's EC key objects from key specifications for a KeyFactorySpi. PKCS#8 and
 * X.509 encodings go to the byte-array constructors of ECPrivateKey and ECPublicKey.
 * ECPrivateKeySpec and ECPublicKeySpec supply a scalar or a point plus parameters, and any other
 * spec type is rejected with MESSAGES[1]. Key and parameter errors from those constructors are
 * rethrown as InvalidKeySpecException carrying the same message. Getting a spec from a key and
 * translating a key always throw UnsupportedOperationException.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

public final class ECKeyFactory extends KeyFactorySpi {
    private static final String[] MESSAGES;

// Decodes the table of message texts, one entry per state.
static {
    // Each pass XORs the characters of current with a mask picked by position modulo 5 (114, 33,
    // 68, 103, 21), interns the result and stores it at index. States -1, 0 and 1 fill entries 0,
    // 1 and 2 in turn, and state 1 ends the loop.
    String[] values = new String[3];
    int index = 0;
    String current = "";
    int state = -1;
    while (true) {
        char[] charArray = current.toCharArray();
        int length = charArray.length;
        for (int i = 0; length > i; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 114;
                    break;
                case 1:
                    mask = 33;
                    break;
                case 2:
                    mask = 68;
                    break;
                case 3:
                    mask = 103;
                    break;
                default:
                    mask = 21;
            }
            charArray[i] = (char) (charArray[i] ^ mask);
        }
        String strVal = String.valueOf(charArray);
        strVal = strVal.intern();
        switch (state) {
            case 0:
                values[index] = strVal;
                index = 2;
                current = "";
                state++;
                continue;
            case 1:
                values[index] = strVal;
                break;
            default:
                values[index] = strVal;
                index = 1;
                current = "";
                state++;
                continue;
        }
        break;
    }
    MESSAGES = values;
}

    /**
     * The PKCS#8 check comes first, so encoded input never reaches the ECPrivateKeySpec branch. In
     * that branch, the scalar and its parameters are handed to ECPrivateKey as given.
     */
    protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
        try {
            if (keySpec instanceof PKCS8EncodedKeySpec) {
                byte encoded[] = ((PKCS8EncodedKeySpec) keySpec).getEncoded();
                return new ECPrivateKey(encoded);
            }

            if ((keySpec instanceof ECPrivateKeySpec) == false) {
                throw new InvalidKeySpecException(MESSAGES[1]);
            }

            ECParameterSpec params = ((ECPrivateKeySpec) keySpec).getParams();
            BigInteger privateValue = ((ECPrivateKeySpec) keySpec).getS();
            return new ECPrivateKey(privateValue, params);

        } catch (InvalidKeyException e) {
            // Only the message is carried over; the caught exception is not attached as a cause.
            throw new InvalidKeySpecException(e.getMessage());

        } catch (InvalidParameterSpecException e) {
            throw new InvalidKeySpecException(e.getMessage());
        }

    }

    /**
     * Follows the same order as engineGeneratePrivate: an X.509 encoding is parsed first, and
     * otherwise the spec must be an ECPublicKeySpec whose point W and parameters are passed to
     * ECPublicKey.
     */
    protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
        try {
            if (keySpec instanceof X509EncodedKeySpec) {
                byte encoded[] = ((X509EncodedKeySpec) keySpec).getEncoded();
                return new ECPublicKey(encoded);
            } else if ((keySpec instanceof ECPublicKeySpec) == false) {
                throw new InvalidKeySpecException(MESSAGES[1]);
            }

            ECParameterSpec params = ((ECPublicKeySpec) keySpec).getParams();
            ECPoint point = ((ECPublicKeySpec) keySpec).getW();
            return new ECPublicKey(point, params);

        } catch (InvalidKeyException e) {
            throw new InvalidKeySpecException(e.getMessage());
        } catch (InvalidParameterSpecException e) {
            throw new InvalidKeySpecException(e.getMessage());

        }
    }

    /**
     * Ignores both arguments and always throws, so callers get UnsupportedOperationException
     * rather than the declared InvalidKeySpecException.
     */
    protected KeySpec engineGetKeySpec(Key key, Class keySpecType) throws InvalidKeySpecException {
        throw new UnsupportedOperationException(MESSAGES[2]);
    }

    /**
     * Ignores the key and always throws UnsupportedOperationException instead of the declared
     * InvalidKeyException.
     */
    protected Key engineTranslateKey(Key key) throws InvalidKeyException {
        throw new UnsupportedOperationException(MESSAGES[0]);
    }

    public ECKeyFactory() {
    }
}
