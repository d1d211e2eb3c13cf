/*
 * Computes, writes and strips the padding that fills data out to a whole number of blocks of the
 * chosen size.
 */
package com.ibm.crypto.provider;

import java.util.Arrays;

/**
 * PKCS #5 padding: n bytes of value n fill the last block, a whole block of them where the data fill it.
 */
final class PKCS5Padder implements Padding {
    private final int blockSize;

    PKCS5Padder() {
        // Without a size, blocks are 8 bytes.
        this(8);
    }

    PKCS5Padder(int blockSize) {
        this.blockSize = blockSize;
    }

    public int padLength(int len) {
        // Always 1 to blockSize, never 0: with 8-byte blocks, 20 bytes take 4 pad bytes and 16
        // bytes take 8.
        return blockSize - len % blockSize;
    }

    public void padWithLen(byte[] in, int off, int len) {
        Arrays.fill(in, off, off + len, (byte) len);
    }

    public int unpad(byte[] in, int off, int len) {
        // The last byte gives the pad length; empty input gives 0, which is refused below.
        int pad = len == 0 ? 0 : in[off + len - 1] & 0xff;
        // With 8-byte blocks, a last byte of 0 or 9 is bad padding, and so is a last byte of 5 in
        // a 3-byte input.
        if (pad < 1 || pad > blockSize || pad > len) {
            return -1;
        }
        // Every pad byte must equal the count, so an ending of 03 02 fails.
        for (int i = off + len - pad; i < off + len; i++) {
            if (in[i] != (byte) pad) {
                return -1;
            }
        }
        return len - pad;
    }
}
