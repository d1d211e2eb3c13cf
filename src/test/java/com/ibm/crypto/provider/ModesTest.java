/*
 * Drives each block-cipher mode class directly over an AESCrypt core and checks it against
 * SunJCE's AES with the matching transformation. check wires the core under the mode, initialises
 * the mode with key and IV and expands the core's key. It then encrypts, resets the feedback state
 * and decrypts. The stealing flag switches to the final calls that ciphertext stealing needs.
 * ECB's refusal of a partial block and ISO 10126 unpadding are checked on their own.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

/**
 * Each mode and padding over AESCrypt, set up as the ciphers set them up, checked against the JDK's AES.
 * (The ciphers select a mode only by a hidden name, so the modes are driven here directly.)
 */
class ModesTest {
    static final byte[] KEY = "0123456789abcdef".getBytes();
    static final byte[] IV = "fedcba9876543210".getBytes();
    /**
     * 48 bytes, three AES blocks, so modes without padding accept it.
     */
    static final byte[] MESSAGE = Arrays.copyOf(StreamCipherTest.MESSAGE, 48);

    /** Encrypts with the mode over AESCrypt, checks against the JDK's transformation, then decrypts. */
    static void check(BlockCipher mode, String transformation, byte[] message, boolean stealing) throws Exception {
        AESCrypt core = new AESCrypt();
        setUnderlying(mode, core);
        // ARCFOURSecretKey wraps the 16 key bytes as a SecretKey, and the IV is 16 bytes, one AES
        // block.
        mode.init(new ARCFOURSecretKey(KEY), new IvParameterSpec(IV));
        core.expandKey();
        byte[] encrypted = new byte[message.length];
        if (stealing) {
            // Ciphertext stealing treats the last partial block only in the final call, so CTS
            // encrypts the whole message through encryptFinal.
            mode.encryptFinal(message, 0, message.length, encrypted, 0);
        } else {
            mode.encrypt(message, 0, message.length, encrypted, 0);
        }
        // SunJCE encrypts the same bytes with the same key and IV in one doFinal.
        Cipher jdk = Cipher.getInstance(transformation, "SunJCE");
        jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
        assertArrayEquals(jdk.doFinal(message), encrypted, transformation);

        ((FeedbackCipher) mode).reset();
        byte[] decrypted = new byte[message.length];
        if (stealing) {
            mode.decryptFinal(encrypted, 0, encrypted.length, decrypted, 0);
        } else {
            mode.decrypt(encrypted, 0, encrypted.length, decrypted, 0);
        }
        assertArrayEquals(message, decrypted, transformation);
    }

    /**
     * Only these two classes are handled, so any other mode passed here must be one of them or a
     * subclass, or the cast throws ClassCastException.
     */
    static void setUnderlying(BlockCipher mode, BlockCipher core) throws Exception {
        if (mode instanceof ChainedCipherMode) {
            ((ChainedCipherMode) mode).setUnderlying(core);
        } else {
            ((CipherFeedbackMode2) mode).setUnderlying(core);
        }
    }

    @Test
    void cbc() throws Exception {
        check(new ChainedCipherMode(), "AES/CBC/NoPadding", MESSAGE, false);
    }

    @Test
    void cfbWholeBlockAndEightBit() throws Exception {
        // 16 feeds back whole blocks and 1 feeds back one byte, matching CFB and CFB8.
        check(new CipherFeedbackMode2(16), "AES/CFB/NoPadding", MESSAGE, false);
        check(new CipherFeedbackMode2(1), "AES/CFB8/NoPadding", MESSAGE, false);
    }

    @Test
    void ofbWholeBlockAndEightBit() throws Exception {
        check(new OFBMode(16), "AES/OFB/NoPadding", MESSAGE, false);
        check(new OFBMode(1), "AES/OFB8/NoPadding", MESSAGE, false);
    }

    @Test
    void ctrAndTheStreamLikeModeTakeAPartBlock() throws Exception {
        // 37 bytes are two blocks and five bytes, and CFB64Mode must handle the five-byte tail as
        // CTR does, without padding.
        check(new CFB64Mode(), "AES/CTR/NoPadding", Arrays.copyOf(MESSAGE, 37), false);
    }

    @Test
    void pcbc() throws Exception {
        check(new PCBCMode(), "AES/PCBC/NoPadding", MESSAGE, false);
    }

    @Test
    void ctsOnAlignedAndPartBlocks() throws Exception {
        // 48 bytes are aligned; 37 bytes leave a five-byte last block that stealing must absorb.
        check(new CTSMode(new AESCrypt()), "AES/CTS/NoPadding", MESSAGE, true);
        check(new CTSMode(new AESCrypt()), "AES/CTS/NoPadding", Arrays.copyOf(MESSAGE, 37), true);
    }

    @Test
    void ecbRefusesAPartBlock() throws Exception {
        ECBMode ecb = new ECBMode();
        ecb.setUnderlying(new AESCrypt());
        // 20 bytes are one block and four bytes over, so ECB refuses them.
        assertThrows(IllegalBlockSizeException.class, () -> ecb.encrypt(MESSAGE, 0, 20, new byte[32], 0));
    }

    @Test
    void iso10126UnpadsTheJdksPadding() throws Exception {
        Cipher jdk = Cipher.getInstance("AES/ECB/ISO10126Padding", "SunJCE");
        jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
        // 21 bytes are padded to 32: eleven pad bytes, the last one holding the count 11.
        byte[] encrypted = jdk.doFinal(MESSAGE, 0, 21);
        jdk = Cipher.getInstance("AES/ECB/NoPadding", "SunJCE");
        jdk.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"));
        // Decrypting without padding keeps the pad, and unpad over all 32 bytes must report 21
        // data bytes.
        assertEquals(21, new ISO10126Padder(16).unpad(jdk.doFinal(encrypted), 0, encrypted.length));
    }
}
