/*
 * Runs any BlockCipher in ECB mode by cutting the data into blocks and passing each to the
 * underlying cipher under the same key. setUnderlying must be called before init or any encrypt,
 * because it sets both the cipher and the block size. init only forwards the key and parameters.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;

/**
 * Electronic codebook mode: each block goes through the underlying cipher on its own.
 */
final class ECBMode extends BlockCipher {
    private BlockCipher cipher;
    private int blockSize;

    void setUnderlying(BlockCipher underlying) throws NoSuchAlgorithmException {
        // A null cipher, or one reporting a block size of zero or less, is refused.
        if (underlying == null || (blockSize = underlying.getBlockSize()) <= 0) {
            throw new NoSuchAlgorithmException("ECB mode needs a block cipher");
        }
        cipher = underlying;
    }

    int getBlockSize() {
        return blockSize;
    }

    void init(Key key) throws InvalidKeyException {
        cipher.init(key);
    }

    /** ECB has no IV; the parameters go to the underlying cipher, which takes what it uses of them. */
    void init(Key key, AlgorithmParameterSpec params) throws InvalidKeyException, InvalidAlgorithmParameterException {
        cipher.init(key, params);
    }

    void encrypt(byte[] in, int inOffset, int len, byte[] out, int outOffset) throws IllegalBlockSizeException {
        checkLength(len);
        // With blockSize 8, len 24 makes three calls at offsets 0, 8 and 16; len 0 makes none.
        for (int done = 0; done < len; done += blockSize) {
            cipher.encrypt(in, inOffset + done, blockSize, out, outOffset + done);
        }
    }

    void decrypt(byte[] in, int inOffset, int len, byte[] out, int outOffset) throws IllegalBlockSizeException {
        checkLength(len);
        for (int done = 0; done < len; done += blockSize) {
            cipher.decrypt(in, inOffset + done, blockSize, out, outOffset + done);
        }
    }

    private void checkLength(int len) throws IllegalBlockSizeException {
        // This check runs before any block is written, so len 20 with blockSize 8 fails with out
        // unchanged.
        if (len % blockSize != 0) {
            throw new IllegalBlockSizeException("ECB mode needs whole blocks of " + blockSize + " bytes");
        }
    }
}
