/*
 * Holds an EC private key as its scalar, its curve parameters and its PKCS #8 bytes, all fixed at
 * construction. Both constructors go through the SunEC key factory. One builds the encoding from
 * the scalar and parameters, and the other decodes given bytes into the scalar and parameters. The
 * accessors only return stored values, so encoding errors surface at construction and never later.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * An elliptic curve private value S on a named curve, in the PKCS #8 encoding that the JDK's EC key factory
 * reads and writes.
 */
final class ECPrivateKey implements java.security.interfaces.ECPrivateKey {
    private static final long serialVersionUID = 1L;
    private final BigInteger s;
    private final ECParameterSpec params;
    private final byte[] encoded;

    /** Refuses parameters that are not those of a named curve, which the encoding names. */
    ECPrivateKey(BigInteger s, ECParameterSpec params) throws InvalidParameterSpecException {
        this.s = s;
        this.params = params;
        try {
            // The stored encoding is whatever SunEC's own key writes for these values. Any factory
            // failure becomes InvalidParameterSpecException, which keeps only the message and not
            // the cause.
            encoded = KeyFactory.getInstance("EC", "SunEC").generatePrivate(new ECPrivateKeySpec(s, params)).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new InvalidParameterSpecException(e.getMessage());
        }
    }

    ECPrivateKey(byte[] encoded) throws InvalidKeyException {
        try {
            java.security.interfaces.ECPrivateKey key = (java.security.interfaces.ECPrivateKey)
                    KeyFactory.getInstance("EC", "SunEC").generatePrivate(new PKCS8EncodedKeySpec(encoded));
            this.s = key.getS();
            this.params = key.getParams();
            // The stored bytes are the factory's re-encoding, not the caller's array, so later
            // changes to that array do not reach this key.
            this.encoded = key.getEncoded();
        } catch (GeneralSecurityException e) {
            throw new InvalidKeyException(e.getMessage(), e);
        }
    }

    public BigInteger getS() {
        return s;
    }

    public ECParameterSpec getParams() {
        return params;
    }

    public String getAlgorithm() {
        return "EC";
    }

    public String getFormat() {
        return "PKCS#8";
    }

    public byte[] getEncoded() {
        // Returns a copy so callers cannot alter the stored encoding.
        return encoded.clone();
    }
}
