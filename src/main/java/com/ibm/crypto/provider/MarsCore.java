/*
 * Encrypts and decrypts single 16-byte MARS blocks. The shared S-box is built once in the static
 * initializer. init checks the key length, and expandKey fills the 40 key words that encrypt and
 * decrypt read. Encryption adds key words, runs eight unkeyed forward mixing rounds, sixteen keyed
 * rounds through eFunction and eight backwards mixing rounds, then subtracts key words. Decryption
 * runs the inverse steps in reverse order, and init must come before either call.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;

/**
 * The MARS block function (the AES candidate, with its tweaked key schedule): 16-byte blocks, keys of 4 to 14
 * 32-bit words (16 to 56 bytes), words read little-endian. One block per encrypt/decrypt call.
 */
class MarsCore extends BlockCipher {
    /**
     * The 512-word S-box: S0 is S[0..255], S1 is S[256..511]. It is generated as the definition generates it,
     * then the nine entries the definition fixes up by hand are set from FIXED.
     */
    static final int[] S = new int[512];

    /** The patterns of the multiplication-key fix-up (the definition's B[], S[265..268]). */
    private static final int[] B = {0xa4a8d57b, 0x5b5d193b, 0xc8a8309b, 0x73f9a978};

    /** The definition's hand fix-ups of the generated S-box: index, value. */
    private static final int[] FIXED = {17, 0x0d72ee46, 67, 0x4f481d45, 76, 0xababa014, 131, 0xefb10c53,
            147, 0x2092bd13, 210, 0xafc8d52d, 297, 0x55792e2a, 351, 0x06c9f246, 420, 0x72698d7d};

    static {
        // S[5i+k] = SHA-1(5i | c1 | c2 | c3)_k, words written and read little-endian
        try {
            // Without SHA-1 the class cannot initialize, and every later use of the class then
            // fails.
            MessageDigest sha = MessageDigest.getInstance("SHA-1");
            byte[] in = new byte[16];
            int[] c = {0, 0xb7e15162, 0x243f6a88, 0x02917d59};
            // Each digest yields five words, and i runs from 0 to 102. The last pass fills only
            // S[510] and S[511].
            for (int i = 0; 5 * i < S.length; i++) {
                c[0] = 5 * i;
                for (int w = 0; w < 4; w++) {
                    storeWord(c[w], in, 4 * w);
                }
                byte[] h = sha.digest(in);
                for (int k = 0; k < 5 && 5 * i + k < S.length; k++) {
                    S[5 * i + k] = loadWord(h, 4 * k);
                }
            }
        } catch (NoSuchAlgorithmException e) {
            throw new ExceptionInInitializerError(e);
        }
        // This runs after generation so the fixed values overwrite the generated ones.
        for (int i = 0; i < FIXED.length; i += 2) {
            S[FIXED[i]] = FIXED[i + 1];
        }
    }

    /** The 40 expanded key words. */
    private final int[] k = new int[40];

    @Override
    int getBlockSize() {
        return 16;
    }

    @Override
    void init(Key key) throws InvalidKeyException {
        byte[] raw = (key == null) ? null : key.getEncoded();
        // Accepts 16, 20, ..., 56 bytes, that is 4 to 14 words, which leaves room for the length
        // word in expandKey's 15-word array.
        if (raw == null || raw.length < 16 || raw.length > 56 || raw.length % 4 != 0) {
            throw new InvalidKeyException("MARS keys are 16 to 56 bytes, a multiple of 4");
        }
        expandKey(raw);
    }

    @Override
    void init(Key key, AlgorithmParameterSpec params) throws InvalidKeyException {
        // MARS takes no parameters of its own
        init(key);
    }

    @Override
    void encrypt(byte[] in, int inOffset, int len, byte[] out, int outOffset) throws IllegalBlockSizeException {
        checkLength(len);
        int[] d = load(in, inOffset, 0);
        int[] e = new int[3];
        // forward mixing
        for (int i = 0; i < 8; i++) {
            // Bytes 0 and 2 of d[0] index S0, and bytes 1 and 3 index S1. The unsigned shift by 24
            // leaves only 8 bits, so no mask is needed.
            d[1] = (d[1] ^ S[d[0] & 255]) + S[256 + ((d[0] >>> 8) & 255)];
            d[2] += S[(d[0] >>> 16) & 255];
            d[3] ^= S[256 + (d[0] >>> 24)];
            d[0] = Integer.rotateRight(d[0], 24);
            // The extra additions come only in rounds 0 and 4 (from d[3]) and rounds 1 and 5 (from
            // d[1]).
            if (i == 0 || i == 4) {
                d[0] += d[3];
            } else if (i == 1 || i == 5) {
                d[0] += d[1];
            }
            rotateWords(d, 1);
        }
        // keyed core: eight forward rounds, then eight backwards rounds
        for (int i = 0; i < 16; i++) {
            // Round i uses key words k[2i + 4] and k[2i + 5], so the sixteen rounds consume
            // k[4..35].
            eFunction(d[0], i, e);
            d[0] = Integer.rotateLeft(d[0], 13);
            d[2] += e[1];
            // The first eight rounds add L to d[1] and xor R into d[3], and the last eight swap
            // those targets.
            d[i < 8 ? 1 : 3] += e[0];
            d[i < 8 ? 3 : 1] ^= e[2];
            rotateWords(d, 1);
        }
        // backwards mixing
        for (int i = 0; i < 8; i++) {
            // Here the subtractions come before the S-box steps, mirroring the forward mixing,
            // where the additions follow them.
            if (i == 2 || i == 6) {
                d[0] -= d[3];
            } else if (i == 3 || i == 7) {
                d[0] -= d[1];
            }
            d[1] ^= S[256 + (d[0] & 255)];
            d[2] -= S[d[0] >>> 24];
            d[3] = (d[3] - S[256 + ((d[0] >>> 16) & 255)]) ^ S[(d[0] >>> 8) & 255];
            d[0] = Integer.rotateLeft(d[0], 24);
            rotateWords(d, 1);
        }
        store(d, out, outOffset, 36);
    }

    @Override
    void decrypt(byte[] in, int inOffset, int len, byte[] out, int outOffset) throws IllegalBlockSizeException {
        checkLength(len);
        int[] d = load(in, inOffset, 36);
        int[] e = new int[3];
        // undo the backwards mixing
        for (int i = 7; i >= 0; i--) {
            // Each inverse step first rotates by three to undo the step's closing rotation. It
            // then reverses the step's operations in reverse order, turning additions into
            // subtractions and subtractions into additions.
            rotateWords(d, 3);
            d[0] = Integer.rotateRight(d[0], 24);
            d[3] = (d[3] ^ S[(d[0] >>> 8) & 255]) + S[256 + ((d[0] >>> 16) & 255)];
            d[2] += S[d[0] >>> 24];
            d[1] ^= S[256 + (d[0] & 255)];
            if (i == 2 || i == 6) {
                d[0] += d[3];
            } else if (i == 3 || i == 7) {
                d[0] += d[1];
            }
        }
        // undo the keyed core
        for (int i = 15; i >= 0; i--) {
            rotateWords(d, 3);
            d[0] = Integer.rotateRight(d[0], 13);
            // Rotating right first restores the word that eFunction saw during encryption, so e is
            // recomputed exactly.
            eFunction(d[0], i, e);
            d[2] -= e[1];
            d[i < 8 ? 1 : 3] -= e[0];
            d[i < 8 ? 3 : 1] ^= e[2];
        }
        // undo the forward mixing
        for (int i = 7; i >= 0; i--) {
            rotateWords(d, 3);
            if (i == 0 || i == 4) {
                d[0] -= d[3];
            } else if (i == 1 || i == 5) {
                d[0] -= d[1];
            }
            d[0] = Integer.rotateLeft(d[0], 24);
            d[3] ^= S[256 + (d[0] >>> 24)];
            d[2] -= S[(d[0] >>> 16) & 255];
            d[1] = (d[1] - S[256 + ((d[0] >>> 8) & 255)]) ^ S[d[0] & 255];
        }
        store(d, out, outOffset, 0);
    }

    /** The E-function of round i on the word in: e gets its outputs L, M, R. */
    private void eFunction(int in, int i, int[] e) {
        int m = in + k[2 * i + 4];
        // Integer.rotateLeft uses only the low five bits of its distance, so rotating by r gives a
        // data-dependent rotation of 0 to 31 places. m & 511 indexes the whole 512-word S.
        int r = Integer.rotateLeft(Integer.rotateLeft(in, 13) * k[2 * i + 5], 5);
        int l = S[m & 511] ^ r;
        e[1] = Integer.rotateLeft(m, r);
        r = Integer.rotateLeft(r, 5);
        e[0] = Integer.rotateLeft(l ^ r, r);
        e[2] = r;
    }

    /** (D[3], D[2], D[1], D[0]) <- (D[0], D[3], D[2], D[1]), by steps of one word (3 steps undo one). */
    private static void rotateWords(int[] d, int steps) {
        // The copy is needed because the loop overwrites d while still reading the earlier words.
        int[] old = d.clone();
        for (int i = 0; i < 4; i++) {
            // With steps 1, d[0] gets the old d[1] and d[3] gets the old d[0]; steps 3 moves them
            // back.
            d[i] = old[(i + steps) & 3];
        }
    }

    /** The block's four words, each plus the key word k[first + i]. */
    private int[] load(byte[] in, int off, int first) {
        int[] d = new int[4];
        for (int i = 0; i < 4; i++) {
            d[i] = loadWord(in, off + 4 * i) + k[first + i];
        }
        return d;
    }

    /** Writes the four words, each minus the key word k[first + i]. */
    private void store(int[] d, byte[] out, int off, int first) {
        for (int i = 0; i < 4; i++) {
            storeWord(d[i] - k[first + i], out, off + 4 * i);
        }
    }

    /** The tweaked MARS key expansion into k[0..39], then the fix-up of the multiplication keys. */
    private void expandKey(byte[] raw) {
        int n = raw.length / 4;
        int[] t = new int[15];
        for (int i = 0; i < n; i++) {
            t[i] = loadWord(raw, 4 * i);
        }
        // Words after t[n] stay zero from the new array: for a 16-byte key, t[4] = 4 and t[5..14]
        // = 0.
        t[n] = n;
        for (int j = 0; j < 4; j++) {
            for (int i = 0; i < 15; i++) {
                // (i + 8) % 15 and (i + 13) % 15 are i - 7 and i - 2 modulo 15. The update is in
                // place, so later words see the new values of earlier ones.
                t[i] ^= Integer.rotateLeft(t[(i + 8) % 15] ^ t[(i + 13) % 15], 3) ^ (4 * i + j);
            }
            for (int round = 0; round < 4; round++) {
                for (int i = 0; i < 15; i++) {
                    t[i] = Integer.rotateLeft(t[i] + S[t[(i + 14) % 15] & 511], 9);
                }
            }
            for (int i = 0; i < 10; i++) {
                // 4i mod 15 takes t[0], t[4], t[8], t[12], t[1], t[5], t[9], t[13], t[2] and t[6],
                // ten words for each of the four passes.
                k[10 * j + i] = t[(4 * i) % 15];
            }
        }
        // The odd words k[5..35] are the multipliers k[2i + 5] of eFunction.
        for (int i = 5; i <= 35; i += 2) {
            int w = k[i] | 3;
            // The pattern choice uses k[i]'s low two bits before the next line overwrites k[i],
            // and the rotation uses k[i - 1] modulo 32.
            int p = Integer.rotateLeft(B[k[i] & 3], k[i - 1]);
            // runMask never sets bits 0, 1 or 31, so the result keeps w's two set low bits and is
            // always odd.
            k[i] = w ^ (p & runMask(w));
        }
    }

    /**
     * Bit l is set when w's bit l lies inside a run of ten or more equal bits, with 2 <= l <= 30 and
     * its two neighbours equal to it (the run's end bits stay clear).
     */
    private static int runMask(int w) {
        int mask = 0;
        for (int start = 0, end; start < 32; start = end + 1) {
            int bit = (w >>> start) & 1;
            for (end = start; end < 31 && ((w >>> (end + 1)) & 1) == bit; end++) {
            }
            // This test means a run of ten or more bits: for example, bits 4..15 all set give mask
            // bits 5..14.
            if (end - start >= 9) {
                for (int l = Math.max(start + 1, 2); l <= Math.min(end - 1, 30); l++) {
                    mask |= 1 << l;
                }
            }
        }
        return mask;
    }

    private static void checkLength(int len) throws IllegalBlockSizeException {
        if (len != 16) {
            throw new IllegalBlockSizeException("MARS works on 16-byte blocks, not " + len);
        }
    }

    private static int loadWord(byte[] b, int off) {
        // The top byte needs no mask, because the sign bits it brings are shifted out by << 24.
        return (b[off] & 255) | (b[off + 1] & 255) << 8 | (b[off + 2] & 255) << 16 | b[off + 3] << 24;
    }

    private static void storeWord(int w, byte[] b, int off) {
        b[off] = (byte) w;
        b[off + 1] = (byte) (w >>> 8);
        b[off + 2] = (byte) (w >>> 16);
        b[off + 3] = (byte) (w >>> 24);
    }
}
