/*
 * Copies the key bytes in on construction and out on each getEncoded call. Neither the caller's
 * array nor a returned one can change the stored key.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;

import javax.crypto.SecretKey;

/**
 * A SEAL key: the 20 bytes (160 bits) that SealKeyGenerator makes and Seal reads.
 */
final class SealSecretKey implements SecretKey {
    static final long serialVersionUID = 1L;

    private final byte[] key;

    SealSecretKey(byte[] encodedKey) throws InvalidKeyException {
        // Twenty bytes is the floor; longer arrays are accepted and kept whole.
        if (encodedKey == null || encodedKey.length < 20) {
            throw new InvalidKeyException("SEAL keys have at least 20 bytes");
        }
        this.key = encodedKey.clone();
    }

    /** Seal.engineInit takes only keys whose algorithm equals its strings[3], which is "" at run time. */
    public String getAlgorithm() {
        return "";
    }

    public String getFormat() {
        return "RAW";
    }

    public byte[] getEncoded() {
        return key.clone();
    }
}
