/*
 * Holds a Diffie-Hellman public value and its group, with X.509 bytes produced or parsed by the
 * SunJCE DH key factory. One constructor encodes y, p and g. The other parses an encoding and
 * keeps y, the parameters and the parsed key's own encoding. Any factory failure becomes an
 * InvalidKeyException carrying the cause.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;

/**
 * A Diffie-Hellman public key y with its group (p, g), in the X.509 encoding that the JDK's DH key factory
 * reads and writes.
 */
final class DHPublicKey implements javax.crypto.interfaces.DHPublicKey {
    private static final long serialVersionUID = 1L;
    private final BigInteger y;
    private final DHParameterSpec params;
    private final byte[] encoded;

    DHPublicKey(BigInteger y, BigInteger p, BigInteger g) throws InvalidKeyException {
        this.y = y;
        this.params = new DHParameterSpec(p, g);
        try {
            // The encoding is built once at construction, so later reads never touch the factory.
            encoded = KeyFactory.getInstance("DH", "SunJCE").generatePublic(new DHPublicKeySpec(y, p, g)).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new InvalidKeyException(e.getMessage(), e);
        }
    }

    DHPublicKey(byte[] encoded) throws InvalidKeyException {
        try {
            javax.crypto.interfaces.DHPublicKey key = (javax.crypto.interfaces.DHPublicKey)
                    KeyFactory.getInstance("DH", "SunJCE").generatePublic(new X509EncodedKeySpec(encoded));
            this.y = key.getY();
            this.params = key.getParams();
            // The stored bytes are the parsed key's re-encoding, not the caller's array.
            this.encoded = key.getEncoded();
        } catch (GeneralSecurityException e) {
            throw new InvalidKeyException(e.getMessage(), e);
        }
    }

    public BigInteger getY() {
        return y;
    }

    public DHParameterSpec getParams() {
        return params;
    }

    public String getAlgorithm() {
        return "DH";
    }

    public String getFormat() {
        return "X.509";
    }

    public byte[] getEncoded() {
        // Returns a fresh copy, so changes by a caller never reach the stored encoding.
        return encoded.clone();
    }
}
