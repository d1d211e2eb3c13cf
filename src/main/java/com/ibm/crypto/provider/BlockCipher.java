/*
 * Common contract of the cipher cores and the modes over them. Each reports its block size, is
 * initialized with a key and optional parameters, and transforms len bytes from in[inOffset] into
 * out[outOffset]. The Final methods mark the last piece of a message and by default are ordinary
 * encrypt and decrypt calls.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;

/**
 * A block cipher core, or a mode of operation running over one (set with the mode's setUnderlying).
 */
abstract class BlockCipher {
    /**
     * Bytes per block; ECBMode refuses an underlying cipher that reports zero or less.
     */
    abstract int getBlockSize();

    abstract void init(Key key) throws InvalidKeyException;

    abstract void init(Key key, AlgorithmParameterSpec params)
            throws InvalidKeyException, InvalidAlgorithmParameterException;

    abstract void encrypt(byte[] in, int inOffset, int len, byte[] out, int outOffset)
            throws IllegalBlockSizeException;

    abstract void decrypt(byte[] in, int inOffset, int len, byte[] out, int outOffset)
            throws IllegalBlockSizeException;

    /** Encrypts the last part of a message; a mode that treats it apart overrides this. */
    void encryptFinal(byte[] in, int inOffset, int len, byte[] out, int outOffset)
            throws IllegalBlockSizeException {
        encrypt(in, inOffset, len, out, outOffset);
    }

    /** Decrypts the last part of a message; a mode that treats it apart overrides this. */
    void decryptFinal(byte[] in, int inOffset, int len, byte[] out, int outOffset)
            throws IllegalBlockSizeException {
        decrypt(in, inOffset, len, out, outOffset);
    }
}
