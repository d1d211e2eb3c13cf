/*
 * Offers only static checks and has a private constructor, so it cannot be instantiated from
 * outside. Key classes pass the modulus bit length and, when they have it, the public exponent.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.InvalidKeyException;

/**
 * The RSA key-length rules that the RSA key classes check when a key is made.
 */
final class RSAKeyFactory {
    static final int MIN_MODULUS_LEN = 512;
    static final int MAX_MODULUS_LEN = 16384;

    /** Above this modulus length the public exponent may have at most MAX_RESTRICTED_EXPONENT_LEN bits. */
    static final int MAX_MODULUS_LEN_UNRESTRICTED_EXPONENT = 3072;
    static final int MAX_RESTRICTED_EXPONENT_LEN = 64;

    private RSAKeyFactory() {
    }

    /**
     * Refuses a modulus of fewer than 512 or more than 16384 bits and, when the public exponent is given
     * (not null), an exponent of more than 64 bits with a modulus of more than 3072 bits.
     */
    static void checkKeyLength(int modulusLength, BigInteger exponent) throws InvalidKeyException {
        // Both bounds are inclusive: 512 and 16384 pass, while 511 and 16385 fail.
        if (modulusLength < MIN_MODULUS_LEN || modulusLength > MAX_MODULUS_LEN) {
            throw new InvalidKeyException("RSA keys must be " + MIN_MODULUS_LEN + " to " + MAX_MODULUS_LEN
                    + " bits long, not " + modulusLength);
        }
        // Both comparisons are strict. A 4096-bit modulus passes with exponent 65537 (17 bits) and
        // fails with a 65-bit exponent. A 3072-bit modulus takes any exponent, and a null exponent
        // skips this check.
        if (exponent != null && modulusLength > MAX_MODULUS_LEN_UNRESTRICTED_EXPONENT
                && exponent.bitLength() > MAX_RESTRICTED_EXPONENT_LEN) {
            throw new InvalidKeyException("RSA exponents may be at most " + MAX_RESTRICTED_EXPONENT_LEN
                    + " bits long with a modulus of more than " + MAX_MODULUS_LEN_UNRESTRICTED_EXPONENT + " bits");
        }
    }
}
