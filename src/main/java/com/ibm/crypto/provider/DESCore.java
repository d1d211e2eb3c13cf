/*
 * DES block encryption and decryption on 64-bit values. A static block derives the final
 * permutation and the combined S-box and P tables once, and init turns an 8-byte key into 16 round
 * keys through keySchedule. crypt runs the Feistel rounds on a long loaded big-endian from the
 * bytes. cryptBlocks chains blocks CBC-style through the caller's chain block. The static helpers
 * for key checks, schedules, crypt, load and store also serve CipherCore for triple DES.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;

/**
 * The DES block function (FIPS 46-3): one 8-byte block per encrypt or decrypt call, and cipher block
 * chaining over whole blocks in one cryptBlocks call. The key is 8 bytes; parity bits are ignored.
 */
final class DESCore extends BlockCipher implements ChainedBlockCipher {

    /**
     * The permutation tables hold bit positions numbered from 1 at the top, as permute reads them;
     * each table's length is its output width.
     */
    private static final byte[] IP = {
        58, 50, 42, 34, 26, 18, 10, 2, 60, 52, 44, 36, 28, 20, 12, 4,
        62, 54, 46, 38, 30, 22, 14, 6, 64, 56, 48, 40, 32, 24, 16, 8,
        57, 49, 41, 33, 25, 17, 9, 1, 59, 51, 43, 35, 27, 19, 11, 3,
        61, 53, 45, 37, 29, 21, 13, 5, 63, 55, 47, 39, 31, 23, 15, 7 };

    private static final byte[] P = {
        16, 7, 20, 21, 29, 12, 28, 17, 1, 15, 23, 26, 5, 18, 31, 10,
        2, 8, 24, 14, 32, 27, 3, 9, 19, 13, 30, 6, 22, 11, 4, 25 };

    /**
     * PC1 picks 56 of the 64 key bits; PC2 then picks 48 of those 56 for each round key.
     */
    private static final byte[] PC1 = {
        57, 49, 41, 33, 25, 17, 9, 1, 58, 50, 42, 34, 26, 18,
        10, 2, 59, 51, 43, 35, 27, 19, 11, 3, 60, 52, 44, 36,
        63, 55, 47, 39, 31, 23, 15, 7, 62, 54, 46, 38, 30, 22,
        14, 6, 61, 53, 45, 37, 29, 21, 13, 5, 28, 20, 12, 4 };

    private static final byte[] PC2 = {
        14, 17, 11, 24, 1, 5, 3, 28, 15, 6, 21, 10,
        23, 19, 12, 4, 26, 8, 16, 7, 27, 20, 13, 2,
        41, 52, 31, 37, 47, 55, 30, 40, 51, 45, 33, 48,
        44, 49, 39, 56, 34, 53, 46, 42, 50, 36, 29, 32 };

    /**
     * Left rotation per round for each 28-bit key half; the amounts sum to 28, so after round 16
     * each half is back where it began.
     */
    private static final byte[] SHIFTS = { 1, 1, 2, 2, 2, 2, 2, 2, 1, 2, 2, 2, 2, 2, 2, 1 };

    /**
     * Eight boxes of 64 four-bit values, each laid out as 4 rows of 16 columns and indexed by row
     * * 16 + col.
     */
    private static final byte[][] S = {
        { 14, 4, 13, 1, 2, 15, 11, 8, 3, 10, 6, 12, 5, 9, 0, 7,
          0, 15, 7, 4, 14, 2, 13, 1, 10, 6, 12, 11, 9, 5, 3, 8,
          4, 1, 14, 8, 13, 6, 2, 11, 15, 12, 9, 7, 3, 10, 5, 0,
          15, 12, 8, 2, 4, 9, 1, 7, 5, 11, 3, 14, 10, 0, 6, 13 },
        { 15, 1, 8, 14, 6, 11, 3, 4, 9, 7, 2, 13, 12, 0, 5, 10,
          3, 13, 4, 7, 15, 2, 8, 14, 12, 0, 1, 10, 6, 9, 11, 5,
          0, 14, 7, 11, 10, 4, 13, 1, 5, 8, 12, 6, 9, 3, 2, 15,
          13, 8, 10, 1, 3, 15, 4, 2, 11, 6, 7, 12, 0, 5, 14, 9 },
        { 10, 0, 9, 14, 6, 3, 15, 5, 1, 13, 12, 7, 11, 4, 2, 8,
          13, 7, 0, 9, 3, 4, 6, 10, 2, 8, 5, 14, 12, 11, 15, 1,
          13, 6, 4, 9, 8, 15, 3, 0, 11, 1, 2, 12, 5, 10, 14, 7,
          1, 10, 13, 0, 6, 9, 8, 7, 4, 15, 14, 3, 11, 5, 2, 12 },
        { 7, 13, 14, 3, 0, 6, 9, 10, 1, 2, 8, 5, 11, 12, 4, 15,
          13, 8, 11, 5, 6, 15, 0, 3, 4, 7, 2, 12, 1, 10, 14, 9,
          10, 6, 9, 0, 12, 11, 7, 13, 15, 1, 3, 14, 5, 2, 8, 4,
          3, 15, 0, 6, 10, 1, 13, 8, 9, 4, 5, 11, 12, 7, 2, 14 },
        { 2, 12, 4, 1, 7, 10, 11, 6, 8, 5, 3, 15, 13, 0, 14, 9,
          14, 11, 2, 12, 4, 7, 13, 1, 5, 0, 15, 10, 3, 9, 8, 6,
          4, 2, 1, 11, 10, 13, 7, 8, 15, 9, 12, 5, 6, 3, 0, 14,
          11, 8, 12, 7, 1, 14, 2, 13, 6, 15, 0, 9, 10, 4, 5, 3 },
        { 12, 1, 10, 15, 9, 2, 6, 8, 0, 13, 3, 4, 14, 7, 5, 11,
          10, 15, 4, 2, 7, 12, 9, 5, 6, 1, 13, 14, 0, 11, 3, 8,
          9, 14, 15, 5, 2, 8, 12, 3, 7, 0, 4, 10, 1, 13, 11, 6,
          4, 3, 2, 12, 9, 5, 15, 10, 11, 14, 1, 7, 6, 0, 8, 13 },
        { 4, 11, 2, 14, 15, 0, 8, 13, 3, 12, 9, 7, 5, 10, 6, 1,
          13, 0, 11, 7, 4, 9, 1, 10, 14, 3, 5, 12, 2, 15, 8, 6,
          1, 4, 11, 13, 12, 3, 7, 14, 10, 15, 6, 8, 0, 5, 9, 2,
          6, 11, 13, 8, 1, 4, 10, 7, 9, 5, 0, 15, 14, 2, 3, 12 },
        { 13, 2, 8, 4, 6, 15, 11, 1, 10, 9, 3, 14, 5, 0, 12, 7,
          1, 15, 13, 8, 10, 3, 7, 4, 12, 5, 6, 11, 0, 14, 9, 2,
          7, 11, 4, 1, 9, 12, 14, 2, 0, 6, 10, 13, 15, 3, 5, 8,
          2, 1, 14, 7, 4, 10, 8, 13, 15, 12, 9, 0, 3, 5, 6, 11 } };

    /** The final permutation, the inverse of IP. */
    private static final byte[] FP = new byte[64];

    /** S-box i with its output already moved by P, indexed by the 6 input bits. */
    private static final int[][] SP = new int[8][64];

    static {
        for (int i = 0; i < 64; i++) {
            // Inverts IP: if IP[i] is 58, FP[57] becomes i + 1, so FP undoes IP's move.
            FP[IP[i] - 1] = (byte) (i + 1);
        }
        for (int i = 0; i < 8; i++) {
            for (int x = 0; x < 64; x++) {
                // The row comes from the outer two input bits and the column from the middle four:
                // x = 33 (100001) gives row 3, column 0, which is entry 48.
                int row = (x >>> 4 & 2) | (x & 1);
                int col = x >>> 1 & 15;
                // Box i's 4-bit output is placed 28 - 4i bits up, with box 0 highest, and then
                // moved by P. The boxes fill disjoint bits, so crypt can OR the eight lookups
                // instead of permuting their concatenation.
                SP[i][x] = (int) permute((long) S[i][row * 16 + col] << (28 - 4 * i), P, 32);
            }
        }
    }

    /**
     * Sixteen round keys of 48 bits each, null until init.
     */
    private long[] subkeys;

    @Override
    int getBlockSize() {
        return 8;
    }

    @Override
    void init(Key key) throws InvalidKeyException {
        subkeys = keySchedule(encodedKey(key, 8), 0);
    }

    @Override
    void init(Key key, AlgorithmParameterSpec params) throws InvalidKeyException {
        // DES takes no parameters; an IV belongs to the mode.
        init(key);
    }

    /**
     * DESCipher names its direction here after init. The modes choose the direction themselves
     * (CFB, OFB and the counter mode run encrypt while decrypting), and encrypt and decrypt each
     * run their own, so there is nothing to change.
     */
    void setEncrypting(boolean encrypting) {
    }

    @Override
    void encrypt(byte[] in, int inOffset, int len, byte[] out, int outOffset) throws IllegalBlockSizeException {
        checkBlock(len);
        store(crypt(load(in, inOffset), subkeys, true), out, outOffset);
    }

    @Override
    void decrypt(byte[] in, int inOffset, int len, byte[] out, int outOffset) throws IllegalBlockSizeException {
        checkBlock(len);
        store(crypt(load(in, inOffset), subkeys, false), out, outOffset);
    }

    @Override
    public void cryptBlocks(boolean encrypting, byte[] in, int inOffset, int len, byte[] out, int outOffset,
            byte[] chainBlock) throws IllegalBlockSizeException {
        // Only whole blocks are accepted; len 0 passes and leaves chainBlock as it was.
        if (len % 8 != 0) {
            throw new IllegalBlockSizeException("DES needs whole blocks of 8 bytes, not " + len);
        }
        // The chain value comes from the caller and is written back at the end, so consecutive
        // calls continue one chain.
        long chain = load(chainBlock, 0);
        for (int done = 0; done < len; done += 8) {
            // Each block is read into a local before out is written, so in and out may be the same
            // array at the same offset.
            long block = load(in, inOffset + done);
            if (encrypting) {
                // Encrypting: C = E(P xor chain), and C becomes the chain.
                chain = crypt(block ^ chain, subkeys, true);
                store(chain, out, outOffset + done);
            } else {
                // Decrypting: P = D(C) xor chain, and the cipher block just read becomes the
                // chain.
                store(crypt(block, subkeys, false) ^ chain, out, outOffset + done);
                chain = block;
            }
        }
        store(chain, chainBlock, 0);
    }

    static void checkBlock(int len) throws IllegalBlockSizeException {
        if (len != 8) {
            throw new IllegalBlockSizeException("DES block must be 8 bytes, not " + len);
        }
    }

    /** The key's encoding, which must be length bytes long. */
    static byte[] encodedKey(Key key, int length) throws InvalidKeyException {
        if (key == null) {
            throw new InvalidKeyException("No key given");
        }
        byte[] k = key.getEncoded();
        // A null encoding or any other length is refused; CipherCore asks for 24 bytes.
        if (k == null || k.length != length) {
            throw new InvalidKeyException("The key must be " + length + " bytes");
        }
        return k;
    }

    /** The 16 round keys (48 bits each) of the DES key at key[offset..offset+7]. */
    static long[] keySchedule(byte[] key, int offset) {
        // PC1 yields 56 bits: C is the top 28 and D the bottom 28.
        long cd = permute(load(key, offset), PC1, 64);
        int c = (int) (cd >>> 28);
        int d = (int) cd & 0xfffffff;
        long[] keys = new long[16];
        for (int round = 0; round < 16; round++) {
            int n = SHIFTS[round];
            // Rotates left within 28 bits: c = 0x8000001 rotated by 1 becomes 0x0000003, the top
            // bit wrapping to the bottom.
            c = (c << n | c >>> (28 - n)) & 0xfffffff;
            d = (d << n | d >>> (28 - n)) & 0xfffffff;
            // PC2 reads the 56-bit C||D and keeps 48 bits; the round key's top 6 bits go to box 0.
            keys[round] = permute((long) c << 28 | d, PC2, 56);
        }
        return keys;
    }

    /** One DES encryption (round keys in order) or decryption (in reverse) of a 64-bit block. */
    static long crypt(long block, long[] keys, boolean encrypting) {
        long b = permute(block, IP, 64);
        int left = (int) (b >>> 32);
        int right = (int) b;
        for (int round = 0; round < 16; round++) {
            // Decryption is the same network with the round keys taken in reverse.
            long k = keys[encrypting ? round : 15 - round];
            int f = 0;
            for (int i = 0; i < 8; i++) {
                // bits 4i..4i+5 of the expansion E (numbered from 1, wrapping round) against six key bits
                int six = Integer.rotateLeft(right, 4 * i - 1) >>> 26;
                // For i = 0 the rotation by -1 brings bit 32 to the top, so six is the first group
                // (32, 1, 2, 3, 4, 5), and each further i moves four bits on. The & 63 applies to
                // the key bits before the XOR.
                f |= SP[i][six ^ (int) (k >>> (42 - 6 * i)) & 63];
            }
            int t = left ^ f;
            left = right;
            right = t;
        }
        // the halves leave the last round swapped
        return permute((long) right << 32 | (left & 0xffffffffL), FP, 64);
    }

    /** Output bit i (from the top) is input bit table[i], numbered from 1 at the top of inBits bits. */
    private static long permute(long in, byte[] table, int inBits) {
        long out = 0;
        for (byte bit : table) {
            // Each entry appends one bit, so the result has table.length bits; an entry of 1 with
            // inBits 64 takes bit 63, the top bit.
            out = out << 1 | (in >>> (inBits - bit) & 1);
        }
        return out;
    }

    static long load(byte[] b, int offset) {
        long v = 0;
        for (int i = 0; i < 8; i++) {
            // Big-endian: b[offset] ends in the top byte, and & 0xff stops sign extension.
            v = v << 8 | (b[offset + i] & 0xff);
        }
        return v;
    }

    static void store(long v, byte[] b, int offset) {
        for (int i = 7; i >= 0; i--) {
            // Writes from the last byte backwards, so b[offset] gets the top byte, the inverse of
            // load.
            b[offset + i] = (byte) v;
            v >>>= 8;
        }
    }
}
