/*
 * Generates HMAC secret keys as random byte arrays wrapped in SecretKeySpec under the given
 * algorithm name. The key length starts at the constructor's default, and only engineInit(int,
 * SecureRandom) changes it. A random source set by init is used; otherwise one is created on first
 * use.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * The key generator of an HMAC: random keys, of the digest's block size unless init asks for another size.
 */
class HmacKeyGeneratorBase extends KeyGeneratorSpi {
    private final String algorithm;
    private int keyByteLength;
    private SecureRandom random;

    HmacKeyGeneratorBase(String algorithm, int defaultKeyBytes) {
        this.algorithm = algorithm;
        this.keyByteLength = defaultKeyBytes;
    }

    protected void engineInit(SecureRandom random) {
        this.random = random;
    }

    protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidAlgorithmParameterException {
        throw new InvalidAlgorithmParameterException("HMAC key generation takes no parameters");
    }

    protected void engineInit(int keysize, SecureRandom random) {
        // Bits round up to whole bytes: 100 bits gives 13 bytes and 256 gives 32.
        keyByteLength = (keysize + 7) / 8;
        engineInit(random);
    }

    protected SecretKey engineGenerateKey() {
        // This also covers init with a null random, which leaves the field null.
        if (random == null) {
            random = new SecureRandom();
        }
        byte[] keyBytes = new byte[keyByteLength];
        random.nextBytes(keyBytes);
        return new SecretKeySpec(keyBytes, algorithm);
    }
}
