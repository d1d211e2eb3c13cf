/*
 * Holds a Diffie-Hellman private value and its group, with PKCS #8 bytes produced or parsed by the
 * SunJCE DH key factory. One constructor builds the encoding from x, p and g. The other parses an
 * encoding and takes x, the parameters and a re-encoding from the parsed key. Factory failures
 * surface as InvalidKeyException carrying the cause.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPrivateKeySpec;

/**
 * A Diffie-Hellman private key x with its group (p, g), in the PKCS #8 encoding that the JDK's DH key factory
 * reads and writes.
 */
final class DHPrivateKey implements javax.crypto.interfaces.DHPrivateKey {
    private static final long serialVersionUID = 1L;
    private final BigInteger x;
    private final DHParameterSpec params;
    private final byte[] encoded;

    DHPrivateKey(BigInteger x, BigInteger p, BigInteger g) throws InvalidKeyException {
        this.x = x;
        this.params = new DHParameterSpec(p, g);
        try {
            // The encoding is made once here, so getEncoded never calls the factory.
            encoded = KeyFactory.getInstance("DH", "SunJCE").generatePrivate(new DHPrivateKeySpec(x, p, g)).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new InvalidKeyException(e.getMessage(), e);
        }
    }

    DHPrivateKey(byte[] encoded) throws InvalidKeyException {
        try {
            javax.crypto.interfaces.DHPrivateKey key = (javax.crypto.interfaces.DHPrivateKey)
                    KeyFactory.getInstance("DH", "SunJCE").generatePrivate(new PKCS8EncodedKeySpec(encoded));
            this.x = key.getX();
            this.params = key.getParams();
            // The stored encoding is the factory's output, not the array passed in.
            this.encoded = key.getEncoded();
        } catch (GeneralSecurityException e) {
            throw new InvalidKeyException(e.getMessage(), e);
        }
    }

    public BigInteger getX() {
        return x;
    }

    public DHParameterSpec getParams() {
        return params;
    }

    public String getAlgorithm() {
        return "DH";
    }

    public String getFormat() {
        return "PKCS#8";
    }

    public byte[] getEncoded() {
        // Returns a copy each time, so callers cannot alter the stored encoding.
        return encoded.clone();
    }
}
