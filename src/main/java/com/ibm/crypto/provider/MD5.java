/*
 * Computes MD5 digests in 64-byte blocks. engineUpdate fills a buffer and calls transform whenever
 * a block is complete. engineDigest appends the padding and the bit length through the same path
 * before reading out the state. The four-word state, the buffer and the byte count are shared by
 * these methods, so one instance serves one message at a time.
 */
package com.ibm.crypto.provider;

import java.security.MessageDigestSpi;

/**
 * The MD5 message digest (RFC 1321). engineDigest returns the digest and resets the state.
 */
final class MD5 extends MessageDigestSpi {
    private static final int[] SHIFTS = {
        7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21
    };
    private static final int[] SINES = new int[64];

    static {
        for (int i = 0; i < 64; i++) {
            // The cast goes through long because a direct double-to-int cast would clamp values at
            // or above 2^31 to Integer.MAX_VALUE, while the long keeps the low 32 bits.
            SINES[i] = (int) (long) Math.floor(Math.abs(Math.sin(i + 1)) * 4294967296.0);
        }
    }

    private final int[] state = new int[4];
    private final byte[] buffer = new byte[64];
    private long count;

    MD5() {
        engineReset();
    }

    protected void engineReset() {
        state[0] = 0x67452301;
        state[1] = 0xefcdab89;
        state[2] = 0x98badcfe;
        state[3] = 0x10325476;
        count = 0;
    }

    protected int engineGetDigestLength() {
        return 16;
    }

    protected void engineUpdate(byte input) {
        engineUpdate(new byte[] {input}, 0, 1);
    }

    protected void engineUpdate(byte[] input, int offset, int len) {
        for (int i = 0; i < len; i++) {
            buffer[(int) (count++ & 63)] = input[offset + i];
            if ((count & 63) == 0) {
                transform();
            }
        }
    }

    protected byte[] engineDigest() {
        // The length is captured before padding so it counts message bits only.
        long bits = count << 3;
        engineUpdate(new byte[] {(byte) 0x80}, 0, 1);
        // A 55-byte message needs no zeros and ends at 64 bytes. A 56-byte message pads to 120 and
        // ends at 128, which makes two final blocks.
        while ((count & 63) != 56) {
            engineUpdate(new byte[1], 0, 1);
        }
        for (int i = 0; i < 8; i++) {
            engineUpdate(new byte[] {(byte) (bits >>> (8 * i))}, 0, 1);
        }
        byte[] digest = new byte[16];
        for (int i = 0; i < 16; i++) {
            // Words are emitted low byte first.
            digest[i] = (byte) (state[i >> 2] >>> (8 * (i & 3)));
        }
        engineReset();
        return digest;
    }

    private void transform() {
        int[] x = new int[16];
        for (int i = 0; i < 64; i++) {
            x[i >> 2] |= (buffer[i] & 0xff) << (8 * (i & 3));
        }
        int a = state[0];
        int b = state[1];
        int c = state[2];
        int d = state[3];
        for (int i = 0; i < 64; i++) {
            int f;
            int g;
            if (i < 16) {
                f = (b & c) | (~b & d);
                g = i;
            } else if (i < 32) {
                f = (b & d) | (c & ~d);
                g = (5 * i + 1) & 15;
            } else if (i < 48) {
                f = b ^ c ^ d;
                g = (3 * i + 5) & 15;
            } else {
                f = c ^ (b | ~d);
                g = (7 * i) & 15;
            }
            int next = d;
            d = c;
            c = b;
            // f was computed from the old b, c and d before they shifted. Example for step 21:
            // round 1 gives SHIFTS[4 + 1] = 9.
            b += Integer.rotateLeft(a + f + SINES[i] + x[g], SHIFTS[(i >> 4) * 4 + (i & 3)]);
            a = next;
        }
        state[0] += a;
        state[1] += b;
        state[2] += c;
        state[3] += d;
    }
}
