/*
 * Counter-mode engine over the underlying cipher, with the counter kept in chainBlock between
 * calls. Each block encrypts the current counter, increments it, and XORs the key stream into the
 * data.
 */
package com.ibm.crypto.provider;

import javax.crypto.IllegalBlockSizeException;

/**
 * Counter mode: the underlying cipher run on a counter, which starts at the IV and counts up by one
 * each block, gives the key stream; a last part block takes what it needs of it. Decryption is the
 * same operation.
 */
class CTREngine extends ChainedCipherMode {
    @Override
    void encrypt(byte[] in, int inOffset, int len, byte[] out, int outOffset) throws IllegalBlockSizeException {
        byte[] keystream = new byte[blockSize];
        for (int done = 0; done < len; done += blockSize) {
            cipher.encrypt(chainBlock, 0, blockSize, keystream, 0);
            // The whole block counts, with the last byte lowest: ...00FF becomes ...0100. Each
            // block uses the counter as it stood before this increment.
            for (int i = blockSize - 1; i >= 0 && ++chainBlock[i] == 0; i--) {
                // carry into the next byte up
            }
            // Key stream bytes past len are dropped, and the next call starts from the next
            // counter.
            for (int j = 0; j < blockSize && done + j < len; j++) {
                out[outOffset + done + j] = (byte) (in[inOffset + done + j] ^ keystream[j]);
            }
        }
    }

    @Override
    void decrypt(byte[] in, int inOffset, int len, byte[] out, int outOffset) throws IllegalBlockSizeException {
        encrypt(in, inOffset, len, out, outOffset);
    }
}
