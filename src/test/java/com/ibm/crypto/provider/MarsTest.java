package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.InvalidKeyException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

/**
 * MARS has no JDK implementation, and its S-box (SHA-1 output with a few fix-ups in the definition) is not
 * fully derivable here, so MARS is checked by a round trip and properties a wrong core breaks.
 */
class MarsTest {
    static final byte[] KEY = "0123456789abcdef0123456789ABCDEF".getBytes();
    /** Blocks 0 and 1 are equal, block 2 differs from them in one bit. */
    static final byte[] MESSAGE = "sixteen byte blksixteen byte blkSixteen byte blk".getBytes();

    static byte[] mars(int mode, byte[] key, byte[] input) throws Exception {
        Cipher cipher = Cipher.getInstance("MARS", StreamCipherTest.PROVIDER);
        cipher.init(mode, new SecretKeySpec(key, "MARS"));
        return cipher.doFinal(input);
    }

    static int changedBits(byte[] a, int aOff, byte[] b, int bOff) {
        int n = 0;
        for (int i = 0; i < 16; i++) {
            n += Integer.bitCount((a[aOff + i] ^ b[bOff + i]) & 255);
        }
        return n;
    }

    @Test
    void marsRoundTripsAndDiffusesForEachKeySize() throws Exception {
        for (int keyBytes : new int[] {16, 24, 32, 56}) {
            byte[] key = Arrays.copyOf(KEY, keyBytes);
            byte[] encrypted = mars(Cipher.ENCRYPT_MODE, key, MESSAGE);
            assertArrayEquals(MESSAGE, mars(Cipher.DECRYPT_MODE, key, encrypted));
            // ECB: equal blocks give equal ciphertext; one flipped plaintext bit changes about half the block
            assertArrayEquals(Arrays.copyOfRange(encrypted, 0, 16), Arrays.copyOfRange(encrypted, 16, 32));
            assertFalse(Arrays.equals(Arrays.copyOf(MESSAGE, 16), Arrays.copyOf(encrypted, 16)));
            int bits = changedBits(encrypted, 0, encrypted, 32);
            assertTrue(bits > 32 && bits < 96, bits + " bits changed");
            // one flipped key bit changes about half of each block
            key[keyBytes - 1] ^= 1;
            bits = changedBits(encrypted, 0, mars(Cipher.ENCRYPT_MODE, key, MESSAGE), 0);
            assertTrue(bits > 32 && bits < 96, bits + " bits changed");
        }
        assertThrows(InvalidKeyException.class, () -> mars(Cipher.ENCRYPT_MODE, new byte[18], MESSAGE));
        assertThrows(InvalidKeyException.class, () -> mars(Cipher.ENCRYPT_MODE, new byte[60], MESSAGE));
    }

    /** The S-box follows its SHA-1 definition: entries 265..268 are the key-fix-up patterns B[] the definition lists. */
    @Test
    void sBoxHoldsTheDefinitionsFixUpPatterns() {
        assertArrayEquals(new int[] {0xa4a8d57b, 0x5b5d193b, 0xc8a8309b, 0x73f9a978},
                Arrays.copyOfRange(MarsCore.S, 265, 269));
    }
}
