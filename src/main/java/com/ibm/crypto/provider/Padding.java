package com.ibm.crypto.provider;

/**
 * A padding scheme of the block ciphers.
 */
interface Padding {
    /** The number of pad bytes that follow len bytes of data. */
    int padLength(int len);

    /** Writes len pad bytes at in[off]. */
    void padWithLen(byte[] in, int off, int len);

    /** The number of data bytes in the len padded bytes at in[off], or -1 where the padding is bad. */
    int unpad(byte[] in, int off, int len);
}
