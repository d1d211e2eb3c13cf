/*
 * Runs the block cipher over whole blocks and carries chainBlock from block to block and across
 * calls. A message split over several calls therefore gives the same output as one call.
 */
package com.ibm.crypto.provider;

import javax.crypto.IllegalBlockSizeException;

/**
 * Propagating cipher block chaining: each block is chained with the plain text and the cipher text of the
 * block before it (the IV for the first block).
 */
final class PCBCMode extends ChainedCipherMode {
    @Override
    void encrypt(byte[] in, int inOffset, int len, byte[] out, int outOffset) throws IllegalBlockSizeException {
        byte[] block = new byte[blockSize];
        // len must be a whole number of blocks, since the loop reads blockSize bytes at every
        // step.
        for (int done = 0; done < len; done += blockSize) {
            for (int j = 0; j < blockSize; j++) {
                // The cipher input is P xor chain, and chain holds P until the cipher text is
                // known.
                block[j] = (byte) (in[inOffset + done + j] ^ chainBlock[j]);
                chainBlock[j] = in[inOffset + done + j];
            }
            cipher.encrypt(block, 0, blockSize, out, outOffset + done);
            for (int j = 0; j < blockSize; j++) {
                // Chain becomes P xor C, which the next block is mixed with, whether it comes in
                // this call or the next.
                chainBlock[j] ^= out[outOffset + done + j];
            }
        }
    }

    @Override
    void decrypt(byte[] in, int inOffset, int len, byte[] out, int outOffset) throws IllegalBlockSizeException {
        byte[] block = new byte[blockSize];
        byte[] cipherText = new byte[blockSize];
        for (int done = 0; done < len; done += blockSize) {
            // The cipher text is copied out first because in and out may be the same array, and
            // writing the plain text would overwrite it before the chain update needs it.
            System.arraycopy(in, inOffset + done, cipherText, 0, blockSize);
            cipher.decrypt(cipherText, 0, blockSize, block, 0);
            for (int j = 0; j < blockSize; j++) {
                // P is D(C) xor chain, and the chain then becomes P xor C, the same value
                // encryption stored.
                out[outOffset + done + j] = (byte) (block[j] ^ chainBlock[j]);
                chainBlock[j] = (byte) (out[outOffset + done + j] ^ cipherText[j]);
            }
        }
    }
}
