/*
 * Pads and unpads cipher input to whole blocks of the given size, using one shared SecureRandom
 * for the filler bytes.
 */
package com.ibm.crypto.provider;

import java.security.SecureRandom;

/**
 * ISO 10126 padding: random bytes, the last of which holds the number of pad bytes.
 */
final class ISO10126Padder implements Padding {
    private static final SecureRandom RANDOM = new SecureRandom();
    private final int blockSize;

    ISO10126Padder(int blockSize) {
        this.blockSize = blockSize;
    }

    public int padLength(int len) {
        // The result is always 1 to blockSize: with 8-byte blocks, 13 bytes need 3 and 16 bytes
        // need a full 8.
        return blockSize - len % blockSize;
    }

    public void padWithLen(byte[] in, int off, int len) {
        byte[] pad = new byte[len];
        RANDOM.nextBytes(pad);
        pad[len - 1] = (byte) len;
        System.arraycopy(pad, 0, in, off, len);
    }

    public int unpad(byte[] in, int off, int len) {
        int pad = len == 0 ? 0 : in[off + len - 1] & 0xff;
        // Only the count byte is checked, not the random bytes before it. A count of 0, above
        // blockSize or above len gives -1.
        return pad < 1 || pad > blockSize || pad > len ? -1 : len - pad;
    }
}
