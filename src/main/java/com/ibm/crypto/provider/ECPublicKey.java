/*
 * Holds an EC public key as its point W, its curve parameters and its X.509 encoding, all set once
 * in the constructor. The point-and-parameters constructor has the SunEC key factory encode them.
 * The byte constructor has it decode an encoding and keeps the point, the parameters and the
 * re-encoded bytes it reports.
 */
package com.ibm.crypto.provider;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.X509EncodedKeySpec;

/**
 * An elliptic curve public point W on a named curve, in the X.509 encoding that the JDK's EC key factory
 * reads and writes.
 */
final class ECPublicKey implements java.security.interfaces.ECPublicKey {
    private static final long serialVersionUID = 1L;
    private final ECPoint w;
    private final ECParameterSpec params;
    private final byte[] encoded;

    /** Refuses parameters that are not those of a named curve, which the encoding names. */
    ECPublicKey(ECPoint w, ECParameterSpec params) throws InvalidParameterSpecException {
        this.w = w;
        this.params = params;
        try {
            // Matching the curve and encoding both happen here. Any GeneralSecurityException,
            // including a missing SunEC provider, is rethrown as InvalidParameterSpecException
            // with its message only.
            encoded = KeyFactory.getInstance("EC", "SunEC").generatePublic(new ECPublicKeySpec(w, params)).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new InvalidParameterSpecException(e.getMessage());
        }
    }

    ECPublicKey(byte[] encoded) throws InvalidKeyException {
        try {
            java.security.interfaces.ECPublicKey key = (java.security.interfaces.ECPublicKey)
                    KeyFactory.getInstance("EC", "SunEC").generatePublic(new X509EncodedKeySpec(encoded));
            this.w = key.getW();
            this.params = key.getParams();
            // Taken from the decoded key rather than from the argument, so the caller's array is
            // not kept.
            this.encoded = key.getEncoded();
        } catch (GeneralSecurityException e) {
            throw new InvalidKeyException(e.getMessage(), e);
        }
    }

    public ECPoint getW() {
        return w;
    }

    public ECParameterSpec getParams() {
        return params;
    }

    public String getAlgorithm() {
        return "EC";
    }

    public String getFormat() {
        return "X.509";
    }

    public byte[] getEncoded() {
        // Each call returns a fresh copy.
        return encoded.clone();
    }
}
