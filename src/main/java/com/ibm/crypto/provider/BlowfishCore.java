/*
 * Encrypts and decrypts single 8-byte blocks with Blowfish. PI_WORDS is computed once from a
 * series for pi, and init copies it into a fresh P-array and four S-boxes. init then folds the key
 * bytes into P and overwrites P and every S-box with successive encryptions of a zero block, so
 * every table depends on the key. encrypt and decrypt run the 16-round Feistel network with P in
 * opposite orders, and f looks up the S-boxes.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;

/**
 * The Blowfish block function (Schneier, 1993): one 8-byte block per call, a key of 4 to 56 bytes.
 * The P-array and the four S-boxes start from the hexadecimal digits of the fraction of pi.
 */
final class BlowfishCore extends BlockCipher {

    /** The first 18 + 4 * 256 32-bit words of the fraction of pi. */
    private static final int[] PI_WORDS = piWords(18 + 4 * 256);

    /**
     * Eighteen round subkeys, replaced on every init and null before the first.
     */
    private int[] p;
    private int[] s0;
    private int[] s1;
    private int[] s2;
    private int[] s3;

    @Override
    int getBlockSize() {
        return 8;
    }

    @Override
    void init(Key key) throws InvalidKeyException {
        if (key == null) {
            throw new InvalidKeyException("No key given");
        }
        byte[] k = key.getEncoded();
        // 32 to 448 bits; a null encoding is refused too.
        if (k == null || k.length < 4 || k.length > 56) {
            throw new InvalidKeyException("Blowfish keys are 4 to 56 bytes");
        }
        p = new int[18];
        // Fresh arrays on every init, so a second init never starts from tables already mixed with
        // an earlier key.
        System.arraycopy(PI_WORDS, 0, p, 0, 18);
        s0 = new int[256];
        s1 = new int[256];
        s2 = new int[256];
        s3 = new int[256];
        System.arraycopy(PI_WORDS, 18, s0, 0, 256);
        System.arraycopy(PI_WORDS, 18 + 256, s1, 0, 256);
        System.arraycopy(PI_WORDS, 18 + 512, s2, 0, 256);
        System.arraycopy(PI_WORDS, 18 + 768, s3, 0, 256);

        // the key, repeated, is XORed into P; then the cipher itself replaces P and the S-boxes
        for (int i = 0, j = 0; i < 18; i++) {
            int data = 0;
            for (int n = 0; n < 4; n++) {
                // Each word takes four key bytes, first byte highest, wrapping round the key: with
                // a 5-byte key k0..k4, P[0] gets k0k1k2k3 and P[1] gets k4k0k1k2.
                data = data << 8 | (k[j] & 0xff);
                j = (j + 1) % k.length;
            }
            p[i] ^= data;
        }
        // The running block starts at zero and carries over from one table to the next.
        int[] block = new int[2];
        // Order matters, because each new pair in P is used by the following encryption; 9
        // encryptions fill P and 128 fill each S-box, 521 in all.
        fill(p, block);
        fill(s0, block);
        fill(s1, block);
        fill(s2, block);
        fill(s3, block);
    }

    @Override
    void init(Key key, AlgorithmParameterSpec params) throws InvalidKeyException {
        // Blowfish takes no parameters; an IV belongs to the mode.
        init(key);
    }

    @Override
    void encrypt(byte[] in, int inOffset, int len, byte[] out, int outOffset) throws IllegalBlockSizeException {
        checkBlock(len);
        int[] block = { loadWord(in, inOffset), loadWord(in, inOffset + 4) };
        encryptBlock(block);
        AESCrypt.storeWord(block[0], out, outOffset);
        AESCrypt.storeWord(block[1], out, outOffset + 4);
    }

    @Override
    void decrypt(byte[] in, int inOffset, int len, byte[] out, int outOffset) throws IllegalBlockSizeException {
        checkBlock(len);
        int left = loadWord(in, inOffset);
        int right = loadWord(in, inOffset + 4);
        // The same rounds with P taken from P[17] down to P[2], after which P[1] and P[0] whiten
        // the output, reversing encryptBlock.
        for (int i = 17; i > 1; i--) {
            left ^= p[i];
            right ^= f(left);
            int t = left;
            left = right;
            right = t;
        }
        // undo the last swap
        AESCrypt.storeWord(right ^ p[0], out, outOffset);
        AESCrypt.storeWord(left ^ p[1], out, outOffset + 4);
    }

    /** Replaces table, two words at a time, with the encryption of the running block. */
    private void fill(int[] table, int[] block) {
        for (int i = 0; i < table.length; i += 2) {
            encryptBlock(block);
            table[i] = block[0];
            table[i + 1] = block[1];
        }
    }

    private void encryptBlock(int[] block) {
        int left = block[0];
        int right = block[1];
        // Sixteen rounds use P[0] to P[15]; P[16] and P[17] whiten the halves at the end.
        for (int i = 0; i < 16; i++) {
            left ^= p[i];
            right ^= f(left);
            int t = left;
            left = right;
            right = t;
        }
        // undo the last swap
        block[0] = right ^ p[17];
        block[1] = left ^ p[16];
    }

    private int f(int x) {
        // x >>> 24 needs no mask because the unsigned shift leaves 0..255; the additions wrap mod
        // 2^32 as int arithmetic does.
        return ((s0[x >>> 24] + s1[x >>> 16 & 255]) ^ s2[x >>> 8 & 255]) + s3[x & 255];
    }

    private static void checkBlock(int len) throws IllegalBlockSizeException {
        if (len != 8) {
            throw new IllegalBlockSizeException("Blowfish block must be 8 bytes, not " + len);
        }
    }

    private static int loadWord(byte[] b, int offset) {
        // Big-endian: b[offset] lands in the top byte, and its sign-extended bits are shifted out
        // past the top, so it needs no mask.
        return b[offset] << 24 | (b[offset + 1] & 255) << 16 | (b[offset + 2] & 255) << 8 | b[offset + 3] & 255;
    }

    /** The first count 32-bit words of the fraction of pi, from Machin's formula pi = 16 atan(1/5) - 4 atan(1/239). */
    private static int[] piWords(int count) {
        // The 64 extra bits absorb truncation from the integer divisions before they are shifted
        // away.
        int guard = 64;
        BigInteger one = BigInteger.ONE.shiftLeft(32 * count + guard);
        // The result is pi scaled by 2^(32*count), with its integer part 3 sitting above the count
        // words.
        BigInteger pi = arctanOfInverse(5, one).shiftLeft(4).subtract(arctanOfInverse(239, one).shiftLeft(2))
                .shiftRight(guard);
        int[] words = new int[count];
        for (int i = 0; i < count; i++) {
            // intValue keeps only the low 32 bits, so the integer part drops out of words[0].
            words[i] = pi.shiftRight(32 * (count - 1 - i)).intValue();
        }
        return words;
    }

    /** atan(1/x) scaled by one, from the series 1/x - 1/(3x^3) + 1/(5x^5) - ... */
    private static BigInteger arctanOfInverse(int x, BigInteger one) {
        BigInteger xSquared = BigInteger.valueOf((long) x * x);
        // power holds one / x^(2n+1) as n grows; the loop ends once integer division drives it to
        // zero.
        BigInteger power = one.divide(BigInteger.valueOf(x));
        BigInteger sum = power;
        for (int n = 1; power.signum() != 0; n++) {
            power = power.divide(xSquared);
            BigInteger term = power.divide(BigInteger.valueOf(2L * n + 1));
            sum = (n & 1) == 1 ? sum.subtract(term) : sum.add(term);
        }
        return sum;
    }
}
