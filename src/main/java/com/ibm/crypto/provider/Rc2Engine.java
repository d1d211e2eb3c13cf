/*
 * Expands a 1- to 128-byte key into 64 sixteen-bit words held in k. It then enciphers one 8-byte
 * block as four little-endian words through 16 mixing rounds with two mashing steps, and decrypt
 * runs the same steps backwards with subtraction and right rotation. One of the init methods must
 * run before any block is processed, and a later init replaces k and effectiveBits.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.RC2ParameterSpec;

/**
 * The RC2 block function (RFC 2268): 8-byte blocks, keys of 1 to 128 bytes, 1 to 1024 effective key bits
 * (by default eight times the key length). One block per encrypt/decrypt call.
 */
class Rc2Engine extends BlockCipher {
    /** PITABLE of RFC 2268: a permutation of 0..255 from the digits of pi. */
    private static final int[] PI_TABLE = {
        0xd9, 0x78, 0xf9, 0xc4, 0x19, 0xdd, 0xb5, 0xed, 0x28, 0xe9, 0xfd, 0x79, 0x4a, 0xa0, 0xd8, 0x9d,
        0xc6, 0x7e, 0x37, 0x83, 0x2b, 0x76, 0x53, 0x8e, 0x62, 0x4c, 0x64, 0x88, 0x44, 0x8b, 0xfb, 0xa2,
        0x17, 0x9a, 0x59, 0xf5, 0x87, 0xb3, 0x4f, 0x13, 0x61, 0x45, 0x6d, 0x8d, 0x09, 0x81, 0x7d, 0x32,
        0xbd, 0x8f, 0x40, 0xeb, 0x86, 0xb7, 0x7b, 0x0b, 0xf0, 0x95, 0x21, 0x22, 0x5c, 0x6b, 0x4e, 0x82,
        0x54, 0xd6, 0x65, 0x93, 0xce, 0x60, 0xb2, 0x1c, 0x73, 0x56, 0xc0, 0x14, 0xa7, 0x8c, 0xf1, 0xdc,
        0x12, 0x75, 0xca, 0x1f, 0x3b, 0xbe, 0xe4, 0xd1, 0x42, 0x3d, 0xd4, 0x30, 0xa3, 0x3c, 0xb6, 0x26,
        0x6f, 0xbf, 0x0e, 0xda, 0x46, 0x69, 0x07, 0x57, 0x27, 0xf2, 0x1d, 0x9b, 0xbc, 0x94, 0x43, 0x03,
        0xf8, 0x11, 0xc7, 0xf6, 0x90, 0xef, 0x3e, 0xe7, 0x06, 0xc3, 0xd5, 0x2f, 0xc8, 0x66, 0x1e, 0xd7,
        0x08, 0xe8, 0xea, 0xde, 0x80, 0x52, 0xee, 0xf7, 0x84, 0xaa, 0x72, 0xac, 0x35, 0x4d, 0x6a, 0x2a,
        0x96, 0x1a, 0xd2, 0x71, 0x5a, 0x15, 0x49, 0x74, 0x4b, 0x9f, 0xd0, 0x5e, 0x04, 0x18, 0xa4, 0xec,
        0xc2, 0xe0, 0x41, 0x6e, 0x0f, 0x51, 0xcb, 0xcc, 0x24, 0x91, 0xaf, 0x50, 0xa1, 0xf4, 0x70, 0x39,
        0x99, 0x7c, 0x3a, 0x85, 0x23, 0xb8, 0xb4, 0x7a, 0xfc, 0x02, 0x36, 0x5b, 0x25, 0x55, 0x97, 0x31,
        0x2d, 0x5d, 0xfa, 0x98, 0xe3, 0x8a, 0x92, 0xae, 0x05, 0xdf, 0x29, 0x10, 0x67, 0x6c, 0xba, 0xc9,
        0xd3, 0x00, 0xe6, 0xcf, 0xe1, 0x9e, 0xa8, 0x2c, 0x63, 0x16, 0x01, 0x3f, 0x58, 0xe2, 0x89, 0xa9,
        0x0d, 0x38, 0x34, 0x1b, 0xab, 0x33, 0xff, 0xb0, 0xbb, 0x48, 0x0c, 0x5f, 0xb9, 0xb1, 0xcd, 0x2e,
        0xc5, 0xf3, 0xdb, 0x47, 0xe5, 0xa5, 0x9c, 0x77, 0x0a, 0xa6, 0x20, 0x68, 0xfe, 0x7f, 0xc1, 0xad
    };

    /** The rotation of each word in a MIX round. */
    private static final int[] SHIFTS = {1, 2, 3, 5};

    /** The 64 16-bit key words K[0..63]. */
    private final int[] k = new int[64];

    /** The effective key bits in use. */
    private int effectiveBits;

    @Override
    int getBlockSize() {
        return 8;
    }

    /** Keys with the default effective key bits: eight times the key length. */
    @Override
    void init(Key key) throws InvalidKeyException {
        byte[] raw = rawKey(key);
        // e.g. a 16-byte key gives 128 effective bits.
        expandKey(raw, raw.length * 8);
    }

    /** An RC2ParameterSpec gives the effective key bits; other parameters (an IV) leave the default. */
    @Override
    void init(Key key, AlgorithmParameterSpec params) throws InvalidKeyException, InvalidAlgorithmParameterException {
        // A null params also lands here, since instanceof is false for null.
        if (!(params instanceof RC2ParameterSpec)) {
            init(key);
            return;
        }
        int bits = ((RC2ParameterSpec) params).getEffectiveKeyBits();
        // 1024 is 128 bytes times 8. The count need not match the key length, so a 5-byte key may
        // run with 128 effective bits.
        if (bits < 1 || bits > 1024) {
            throw new InvalidAlgorithmParameterException("RC2 effective key bits must be 1 to 1024, not " + bits);
        }
        expandKey(rawKey(key), bits);
    }

    /** The effective key bits in use. */
    int getKeyBits() {
        return effectiveBits;
    }

    @Override
    void encrypt(byte[] in, int inOffset, int len, byte[] out, int outOffset) throws IllegalBlockSizeException {
        checkLength(len);
        int[] r = load(in, inOffset);
        // j walks k from 0 to 63, four words per round.
        int j = 0;
        for (int round = 0; round < 16; round++) {
            // Mashing before rounds 5 and 11 splits the 16 mixing rounds into runs of 5, 6 and 5.
            if (round == 5 || round == 11) {
                for (int i = 0; i < 4; i++) {
                    // Each word gains the key word picked by the low 6 bits of the word before it;
                    // for i above 0, that word is already mashed.
                    r[i] = (r[i] + k[r[(i + 3) & 3] & 63]) & 0xffff;
                }
            }
            for (int i = 0; i < 4; i++) {
                // (i+3)&3, (i+2)&3 and (i+1)&3 are the words one, two and three places back,
                // modulo 4. The ~ sets bits above 16, but the & with a 16-bit word clears them;
                // the sum itself may pass 16 bits and is masked next.
                int x = r[i] + k[j++] + (r[(i + 3) & 3] & r[(i + 2) & 3]) + (~r[(i + 3) & 3] & r[(i + 1) & 3]);
                // Word i rotates left by 1, 2, 3 or 5 bits, and later words in the round already
                // see this new value.
                r[i] = rotate16(x & 0xffff, SHIFTS[i]);
            }
        }
        store(r, out, outOffset);
    }

    @Override
    void decrypt(byte[] in, int inOffset, int len, byte[] out, int outOffset) throws IllegalBlockSizeException {
        checkLength(len);
        int[] r = load(in, inOffset);
        // Key words are used in reverse, from 63 down to 0.
        int j = 63;
        for (int round = 15; round >= 0; round--) {
            // Words are undone in order 3 to 0, so each sees its neighbours as they were when it
            // was mixed.
            for (int i = 3; i >= 0; i--) {
                // Rotating left by 16 - s undoes a left rotation by s; for word 0 that is a
                // rotation by 15.
                int x = rotate16(r[i], 16 - SHIFTS[i]);
                // The subtraction can go negative, and & 0xffff wraps it mod 65536; e.g. 3 - 5
                // gives 0xfffe.
                r[i] = (x - k[j--] - (r[(i + 3) & 3] & r[(i + 2) & 3]) - (~r[(i + 3) & 3] & r[(i + 1) & 3])) & 0xffff;
            }
            // The mash is undone after that round's mix because in encryption it came before.
            if (round == 5 || round == 11) {
                for (int i = 3; i >= 0; i--) {
                    r[i] = (r[i] - k[r[(i + 3) & 3] & 63]) & 0xffff;
                }
            }
        }
        store(r, out, outOffset);
    }

    private static byte[] rawKey(Key key) throws InvalidKeyException {
        byte[] raw = (key == null) ? null : key.getEncoded();
        // Null, empty and over-128-byte encodings are all refused.
        if (raw == null || raw.length < 1 || raw.length > 128) {
            throw new InvalidKeyException("RC2 keys are 1 to 128 bytes");
        }
        return raw;
    }

    /** RFC 2268 key expansion with t1 effective key bits. */
    private void expandKey(byte[] raw, int t1) {
        int t = raw.length;
        int[] l = new int[128];
        for (int i = 0; i < t; i++) {
            // & 255 turns signed bytes into 0..255.
            l[i] = raw[i] & 255;
        }
        for (int i = t; i < 128; i++) {
            // Each new byte mixes the previous byte with the byte t places back; for t = 5, l[5] =
            // PI_TABLE[(l[4] + l[0]) & 255].
            l[i] = PI_TABLE[(l[i - 1] + l[i - t]) & 255];
        }
        // t8 bytes hold t1 bits, and tm keeps only t1's remaining bits of the top byte: t1 = 63
        // gives t8 = 8 and tm = 127, while t1 = 40 gives t8 = 5 and tm = 255.
        int t8 = (t1 + 7) / 8;
        int tm = 255 >> (8 * t8 - t1);
        l[128 - t8] = PI_TABLE[l[128 - t8] & tm];
        // Going backwards, each byte is rebuilt from later ones, so every key word depends only on
        // the masked l[128 - t8..127]; indexes stay within 127 because i + t8 is at most 127.
        for (int i = 127 - t8; i >= 0; i--) {
            l[i] = PI_TABLE[l[i + 1] ^ l[i + t8]];
        }
        for (int i = 0; i < 64; i++) {
            // Words are little-endian byte pairs: K[i] = l[2i] + 256 * l[2i + 1].
            k[i] = l[2 * i] | l[2 * i + 1] << 8;
        }
        effectiveBits = t1;
    }

    private static int rotate16(int x, int n) {
        // x must fit in 16 bits, or its high bits would come back through the unsigned shift;
        // callers mask first.
        return ((x << n) | (x >>> (16 - n))) & 0xffff;
    }

    private static void checkLength(int len) throws IllegalBlockSizeException {
        // Each call takes exactly one block.
        if (len != 8) {
            throw new IllegalBlockSizeException("RC2 works on 8-byte blocks, not " + len);
        }
    }

    private static int[] load(byte[] b, int off) {
        int[] r = new int[4];
        for (int i = 0; i < 4; i++) {
            // Bytes 2i and 2i+1 form word i, low byte first.
            r[i] = (b[off + 2 * i] & 255) | (b[off + 2 * i + 1] & 255) << 8;
        }
        return r;
    }

    private static void store(int[] r, byte[] b, int off) {
        for (int i = 0; i < 4; i++) {
            b[off + 2 * i] = (byte) r[i];
            b[off + 2 * i + 1] = (byte) (r[i] >>> 8);
        }
    }
}
