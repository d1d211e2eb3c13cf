/*
 * Each method forwards its argument unchanged and returns or throws whatever the platform helper
 * does, adding no checks of its own.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;

import javax.crypto.interfaces.DHPublicKey;

/**
 * Key checks and encodings that the key agreements share; java.base's sun.security.util.KeyUtil does the work.
 */
final class KeyUtil {
    private KeyUtil() {
    }

    /** Refuses a Diffie-Hellman public value y outside 1 < y < p - 1. */
    static void validate(DHPublicKey key) throws InvalidKeyException {
        sun.security.util.KeyUtil.validate(key);
    }

    /** The bytes without their leading zero bytes. */
    static byte[] trimZeroes(byte[] bytes) {
        // For example, {0, 0, 5, 7} becomes {5, 7}.
        return sun.security.util.KeyUtil.trimZeroes(bytes);
    }
}
