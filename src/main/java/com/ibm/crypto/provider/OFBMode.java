/*
 * Turns the chained state into a key stream by enciphering it again and again, feeding each output
 * back in, and XORs that stream into the data. Because XOR undoes itself, decryption simply calls
 * encryption.
 */
package com.ibm.crypto.provider;

import javax.crypto.IllegalBlockSizeException;

/**
 * Output feedback mode: the underlying cipher run on its own output gives the key stream, taken
 * feedbackSize bytes at a time; decryption is the same operation.
 */
final class OFBMode extends ChainedCipherMode {
    private final int feedbackSize;

    OFBMode(int feedbackSize) {
        this.feedbackSize = feedbackSize;
    }

    @Override
    void encrypt(byte[] in, int inOffset, int len, byte[] out, int outOffset) throws IllegalBlockSizeException {
        // Bytes used from each cipher output, capped at the block size; e.g. feedbackSize 8 on a
        // 16-byte cipher gives n = 8.
        int n = Math.min(feedbackSize, blockSize);
        byte[] keystream = new byte[blockSize];
        for (int done = 0; done < len; done += n) {
            cipher.encrypt(chainBlock, 0, blockSize, keystream, 0);
            // Shifts the register left by n bytes and appends the first n key stream bytes; with n
            // equal to blockSize the first copy moves nothing and the whole output becomes the
            // next input.
            System.arraycopy(chainBlock, n, chainBlock, 0, blockSize - n);
            System.arraycopy(keystream, 0, chainBlock, blockSize - n, n);
            // The last step of a call may stop short of n bytes; the rest of that output is
            // dropped and the next call starts from the advanced register.
            for (int j = 0; j < n && done + j < len; j++) {
                out[outOffset + done + j] = (byte) (in[inOffset + done + j] ^ keystream[j]);
            }
        }
    }

    @Override
    void decrypt(byte[] in, int inOffset, int len, byte[] out, int outOffset) throws IllegalBlockSizeException {
        encrypt(in, inOffset, len, out, outOffset);
    }
}
