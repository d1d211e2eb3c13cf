/*
 * Runs AES in Galois/Counter Mode, one message at a time. init derives the hash key H by
 * encrypting a zero block, hands it to the GHASH digest and builds the pre-counter block J0 from
 * the IV. encrypt and decrypt then share J0 through counterMode for the data and computeTag for
 * the tag. Additional data gathered by updateAAD is consumed and cleared by the next tag
 * computation. init must precede every other call, and decrypt needs the expected tag handed in
 * through setTag first.
 */
package com.ibm.crypto.provider;

import java.io.ByteArrayOutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.AEADBadTagException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Galois/Counter Mode (NIST SP 800-38D) over AESCrypt, with GhashMD as its GHASH. The additional data
 * given since the last message is authenticated with the next one.
 */
final class AESGCMCrypt {
    private final AESCrypt aes = new AESCrypt();
    private final GhashMD ghash = new GhashMD();
    private final ByteArrayOutputStream aad = new ByteArrayOutputStream();
    private byte[] iv;
    /**
     * Pre-counter block of 16 bytes: its encryption masks the tag and its increments drive the key
     * stream.
     */
    private byte[] j0;
    /**
     * Tag of the last encrypt, or the expected tag given for decrypt; null right after init.
     */
    private byte[] tag;
    /**
     * Tag size in bytes, 12 to 16.
     */
    private int tagLength;

    /** Initializes with a random 16-byte IV and a 128-bit tag. */
    void init(Key key) throws InvalidKeyException {
        byte[] randomIv = new byte[16];
        new SecureRandom().nextBytes(randomIv);
        try {
            init(key, new GCMParameterSpec(128, randomIv));
        } catch (InvalidAlgorithmParameterException e) {
            // A 128-bit tag with a 16-byte IV always passes the checks in init(Key,
            // GCMParameterSpec), so this branch is not reached through them.
            throw new ProviderException(e);
        }
    }

    void init(Key key, GCMParameterSpec spec) throws InvalidKeyException, InvalidAlgorithmParameterException {
        int tLen = spec.getTLen();
        // Allowed tags are 96, 104, 112, 120 or 128 bits; an empty IV is refused as well.
        if (tLen < 96 || tLen > 128 || tLen % 8 != 0 || spec.getIV().length == 0) {
            throw new InvalidAlgorithmParameterException("GCM needs a tag of 96 to 128 bits and an IV");
        }
        aes.init(key);
        // The key is fully set up here, before the block encryption just below that derives H.
        aes.expandKey();
        byte[] h = new byte[16];
        // H is the encryption of the all-zero block, written back into the same array.
        encryptBlock(h, h);
        ghash.setupH(h);
        iv = spec.getIV();
        tagLength = tLen / 8;
        // A 12-byte IV becomes J0 directly: the IV, three zero bytes, then 1 in the last byte.
        if (iv.length == 12) {
            j0 = Arrays.copyOf(iv, 16);
            j0[15] = 1;
        } else {
            // Any other length: J0 is the GHASH of the IV padded to 16 bytes, then a lengths block
            // whose first length is zero; the 16-byte random IV needs no padding.
            hashPadded(iv, 0, iv.length);
            hashLengths(0, iv.length);
            j0 = ghash.engineDigest();
        }
        // Drops additional data and the tag from before this init so they do not carry into the
        // next message.
        aad.reset();
        tag = null;
    }

    /**
     * Appends in call order; everything given since the last tag computation is authenticated
     * together.
     */
    void updateAAD(byte[] data) {
        aad.writeBytes(data);
    }

    /** Writes the cipher text of len bytes at out[outOffset], followed by the tag. */
    void encrypt(byte[] in, int inOffset, int len, byte[] out, int outOffset) {
        // out must hold len + tagLength bytes from outOffset; the tag covers the cipher text just
        // written, so counterMode has to run first.
        counterMode(in, inOffset, len, out, outOffset);
        tag = computeTag(out, outOffset, len);
        System.arraycopy(tag, 0, out, outOffset + len, tag.length);
    }

    /** Decrypts the len bytes at in[inOffset], which end with the tag set by setTag, once that tag is found right. */
    void decrypt(byte[] in, int inOffset, int len, byte[] out, int outOffset) throws AEADBadTagException {
        // The tag is checked over the cipher text before anything is decrypted, so on a mismatch
        // out is left untouched; a set tag whose length differs from tagLength never matches.
        int dataLength = len - tag.length;
        if (!MessageDigest.isEqual(computeTag(in, inOffset, dataLength), tag)) {
            throw new AEADBadTagException("GCM tag mismatch");
        }
        counterMode(in, inOffset, dataLength, out, outOffset);
    }

    /**
     * Returns the array held here, not a copy.
     */
    byte[] getTag() {
        return tag;
    }

    void setTag(byte[] tag) {
        this.tag = tag;
    }

    byte[] getIV() {
        return iv;
    }

    /** GCTR: the key stream from the counter block after J0, whose last 32 bits count up. */
    private void counterMode(byte[] in, int inOffset, int len, byte[] out, int outOffset) {
        // J0 is cloned so each message starts from it; the increment comes before the first
        // encryption, so the first block uses J0 + 1.
        byte[] counter = j0.clone();
        byte[] keystream = new byte[16];
        for (int done = 0; done < len; done += 16) {
            // Only bytes 12 to 15 count: ...00FF becomes ...0100, and FFFFFFFF wraps to 00000000
            // without touching byte 11.
            for (int i = 15; i >= 12 && ++counter[i] == 0; i--) {
                // carry within the last 32 bits
            }
            encryptBlock(counter, keystream);
            // A last part block uses only the key stream bytes it needs; 20 bytes take 16, then 4.
            for (int j = 0; j < 16 && done + j < len; j++) {
                out[outOffset + done + j] = (byte) (in[inOffset + done + j] ^ keystream[j]);
            }
        }
    }

    private byte[] computeTag(byte[] cipherText, int offset, int len) {
        // Reading and resetting the buffer here is what limits additional data to a single
        // message.
        byte[] data = aad.toByteArray();
        aad.reset();
        // GHASH input: the additional data padded, the cipher text padded, then both lengths in
        // bits.
        hashPadded(data, 0, data.length);
        hashPadded(cipherText, offset, len);
        hashLengths(data.length, len);
        byte[] s = ghash.engineDigest();
        byte[] mask = new byte[16];
        // The tag is the first tagLength bytes of S XOR E(J0); J0 itself, not a counter value,
        // provides the mask.
        encryptBlock(j0, mask);
        byte[] result = new byte[tagLength];
        for (int i = 0; i < tagLength; i++) {
            result[i] = (byte) (s[i] ^ mask[i]);
        }
        return result;
    }

    private void hashPadded(byte[] data, int offset, int len) {
        ghash.engineUpdate(data, offset, len);
        // Adds (16 - len % 16) % 16 zero bytes: len 20 gives 12, while len 32 and len 0 give none.
        ghash.engineUpdate(new byte[(16 - len % 16) % 16], 0, (16 - len % 16) % 16);
    }

    /** The last GHASH block: the two lengths in bits, 64 bits each. */
    private void hashLengths(long first, long second) {
        byte[] block = new byte[16];
        for (int i = 0; i < 8; i++) {
            // Big-endian, with the first length in bytes 0 to 7 and the second in 8 to 15; 20
            // bytes of data give 160 = 0xA0 in byte 7. Multiplying as long keeps large byte counts
            // from overflowing.
            block[7 - i] = (byte) ((first * 8) >>> (8 * i));
            block[15 - i] = (byte) ((second * 8) >>> (8 * i));
        }
        ghash.engineUpdate(block, 0, 16);
    }

    private void encryptBlock(byte[] in, byte[] out) {
        try {
            aes.encrypt(in, 0, 16, out, 0);
        } catch (IllegalBlockSizeException e) {
            // Every call here passes exactly one 16-byte block, so this signals a provider fault
            // rather than bad input.
            throw new ProviderException(e);
        }
    }
}
