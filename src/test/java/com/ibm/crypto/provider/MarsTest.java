/*
 * Checks the MARS block cipher through the provider's Cipher interface against known answers and
 * round trips. mars wraps one single-shot encryption or decryption, and sequence builds the
 * regular keys and blocks the known answers use. Each call creates and initialises a new Cipher,
 * so no state carries between calls.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.InvalidKeyException;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

/** MARS through the provider: the bare name is ECB without padding. */
class MarsTest {
    static byte[] mars(int mode, byte[] key, byte[] input) throws Exception {
        // A new Cipher per call, whose doFinal input is a whole number of 16-byte blocks, as ECB
        // without padding needs.
        Cipher cipher = Cipher.getInstance("MARS", StreamCipherTest.PROVIDER);
        cipher.init(mode, new SecretKeySpec(key, "MARS"));
        return cipher.doFinal(input);
    }

    /** Bytes start, start + step, start + 2 step, ... */
    static byte[] sequence(int length, int start, int step) {
        byte[] b = new byte[length];
        for (int i = 0; i < length; i++) {
            // The cast keeps the low eight bits, so values wrap: in sequence(56, 1, 7) the last
            // byte is 1 + 7·55 = 386, stored as 130.
            b[i] = (byte) (start + step * i);
        }
        return b;
    }

    /** The definition's known answers for 16, 24 and 32-byte keys, which need its S-box fix-ups. */
    @Test
    void marsGivesTheKnownAnswers() throws Exception {
        // The keys are 16 zero bytes, bytes 0..23 and bytes 0..31. The blocks are 16 zero bytes,
        // then 0x10, 0x13, 0x16, ... for the two longer keys.
        byte[][] keys = {new byte[16], sequence(24, 0, 1), sequence(32, 0, 1)};
        byte[][] blocks = {new byte[16], sequence(16, 0x10, 3), sequence(16, 0x10, 3)};
        String[] expected = {"DCC07B8DFB0738D6E30A22DFCF27E886", "00299E27C8E25E4775B82437FC3B8A4A",
                "0D9A36E63D6E878618710CA70D822C21"};
        for (int i = 0; i < keys.length; i++) {
            byte[] encrypted = mars(Cipher.ENCRYPT_MODE, keys[i], blocks[i]);
            assertArrayEquals(HexFormat.of().parseHex(expected[i]), encrypted, expected[i]);
            // Decrypting each known answer must give the block back.
            assertArrayEquals(blocks[i], mars(Cipher.DECRYPT_MODE, keys[i], encrypted));
        }
    }

    /** The longest key, beyond the known answers, round-trips; other key sizes are refused. */
    @Test
    void marsTakesKeysOf16To56BytesOnly() throws Exception {
        byte[] key = sequence(56, 1, 7);
        byte[] message = sequence(48, 0, 5);
        // 48 bytes are three blocks.
        byte[] encrypted = mars(Cipher.ENCRYPT_MODE, key, message);
        assertArrayEquals(message, mars(Cipher.DECRYPT_MODE, key, encrypted));
        // Encrypting the first block alone gives the first 16 bytes of the three-block ciphertext,
        // so each block is enciphered independently, as in ECB.
        assertArrayEquals(Arrays.copyOf(encrypted, 16), mars(Cipher.ENCRYPT_MODE, key, Arrays.copyOf(message, 16)));
        // Keys of 18 and 60 bytes are both refused with InvalidKeyException.
        assertThrows(InvalidKeyException.class, () -> mars(Cipher.ENCRYPT_MODE, new byte[18], message));
        assertThrows(InvalidKeyException.class, () -> mars(Cipher.ENCRYPT_MODE, new byte[60], message));
    }
}
