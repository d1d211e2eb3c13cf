/*
 * Tests the provider's SEAL stream cipher, which has no JDK counterpart to compare with. The first
 * test encrypts zeros, so the output is the raw keystream; it decrypts that back and counts
 * repeated 32-bit words. The second test checks that a bare doFinal() closes a message, so that
 * the next message matches a freshly initialised cipher.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.junit.jupiter.api.Test;

/**
 * This SEAL differs from the published SEAL 3.0 tables (no feed-forward, table offsets, byte order), so it has no
 * published vector: it is checked by a round trip and by its keystream not repeating.
 */
class SealTest {
    @Test
    void sealRoundTripsWithItsOwnKeyAndItsKeystreamDoesNotRepeat() throws Exception {
        SecretKey key = KeyGenerator.getInstance("SEAL", StreamCipherTest.PROVIDER).generateKey();
        Cipher cipher = Cipher.getInstance("SEAL", StreamCipherTest.PROVIDER);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // 64 KiB of zeros is 64 keystream blocks; written in pieces that cross the 1024-byte block edges
        byte[] zeros = new byte[65536];
        // AESTest.concat joins the update output for the first 1000 bytes with the doFinal output
        // for the remaining 64536.
        byte[] keystream = AESTest.concat(cipher.update(zeros, 0, 1000), cipher.doFinal(zeros, 1000, zeros.length - 1000));

        // Re-initialising with the same key restarts the keystream, so encrypting the keystream
        // again gives zeros.
        cipher.init(Cipher.DECRYPT_MODE, key);
        assertArrayEquals(zeros, cipher.doFinal(keystream));

        // 16384 random 32-bit words repeat less than once in 30; the registers' rotations keep them apart
        Set<Integer> words = new HashSet<>();
        int repeats = 0;
        for (int i = 0; i < keystream.length; i += 4) {
            // The words are assembled little-endian. The top byte needs no mask because shifting
            // it by 24 pushes its sign-extended bits out: byte 0x80, read as -128, still gives
            // 0x80000000.
            int word = (keystream[i] & 255) | (keystream[i + 1] & 255) << 8 | (keystream[i + 2] & 255) << 16
                    | keystream[i + 3] << 24;
            // Set.add returns false for a word already seen, and only that case counts as a
            // repeat.
            repeats += words.add(word) ? 0 : 1;
        }
        // Up to three repeats are tolerated before the keystream counts as repeating.
        assertTrue(repeats <= 3, repeats + " repeated keystream words");
    }

    /** doFinal() with no input ends a message as doFinal(input) does: the next message starts the keystream anew. */
    @Test
    void sealStartsTheKeystreamAnewAfterDoFinalWithNoInput() throws Exception {
        SecretKey key = KeyGenerator.getInstance("SEAL", StreamCipherTest.PROVIDER).generateKey();
        Cipher cipher = Cipher.getInstance("SEAL", StreamCipherTest.PROVIDER);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // 700 plus 500 bytes is 1200, which crosses one 1024-byte block edge before the message is
        // closed.
        cipher.update(new byte[700]);
        cipher.update(new byte[500]);
        cipher.doFinal();
        byte[] encrypted = cipher.doFinal(StreamCipherTest.MESSAGE);

        Cipher fresh = Cipher.getInstance("SEAL", StreamCipherTest.PROVIDER);
        fresh.init(Cipher.ENCRYPT_MODE, key);
        // The second message must encrypt exactly as a new cipher encrypts it, so the keystream
        // restarted after doFinal().
        assertArrayEquals(fresh.doFinal(StreamCipherTest.MESSAGE), encrypted);
        fresh.init(Cipher.DECRYPT_MODE, key);
        assertArrayEquals(StreamCipherTest.MESSAGE, fresh.doFinal(encrypted));
    }
}
