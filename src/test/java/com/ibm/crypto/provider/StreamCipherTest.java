/*
 * Tests the provider's RC4 and ARCFOUR ciphers and key generators against SunJCE's ARCFOUR. The
 * class also owns PROVIDER and MESSAGE, which the other test classes reuse. roundTrip generates a
 * key of the given size with the provider, checks the provider's ciphertext against the JDK's for
 * the same key bytes, and decrypts on the same Cipher after re-initialising it.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.security.Provider;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class StreamCipherTest {
    /**
     * The single IBMJCE instance is passed to every getInstance call directly; it is never
     * installed in Security.
     */
    static final Provider PROVIDER = new IBMJCE();
    /**
     * The message is 56 ASCII bytes long.
     */
    static final byte[] MESSAGE = "The quick brown fox jumps over the lazy dog, twice over.".getBytes(StandardCharsets.US_ASCII);

    /** Encrypts with the provider's own key, checks the ciphertext against the JDK's, then decrypts it. */
    static void roundTrip(String algorithm, String jdkAlgorithm, int keyBits) throws Exception {
        KeyGenerator generator = KeyGenerator.getInstance(algorithm, PROVIDER);
        generator.init(keyBits);
        SecretKey key = generator.generateKey();
        Cipher cipher = Cipher.getInstance(algorithm, PROVIDER);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] encrypted = cipher.doFinal(MESSAGE);

        Cipher jdk = Cipher.getInstance(jdkAlgorithm, "SunJCE");
        // jdkAlgorithm names both the SunJCE transformation and the algorithm of the rewrapped
        // key.
        jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getEncoded(), jdkAlgorithm));
        assertArrayEquals(jdk.doFinal(MESSAGE), encrypted);

        cipher.init(Cipher.DECRYPT_MODE, key);
        assertArrayEquals(MESSAGE, cipher.doFinal(encrypted));
    }

    @Test
    void rc4MatchesTheJdk() throws Exception {
        // The provider's RC4 must give the same ciphertext as SunJCE's ARCFOUR, here with a
        // 16-byte key.
        roundTrip("RC4", "ARCFOUR", 128);
    }

    @Test
    void arcfourMatchesTheJdk() throws Exception {
        // 64 bits gives an 8-byte key, shorter than the default.
        roundTrip("ARCFOUR", "ARCFOUR", 64);
    }

    /** Without init, the generators give keys of the JDK's default size. */
    @Test
    void generatorsDefaultToTheJdkKeySize() throws Exception {
        // SunJCE's default key length, in bytes, is read at run time, so the test does not fix it.
        int jdk = KeyGenerator.getInstance("ARCFOUR", "SunJCE").generateKey().getEncoded().length;
        assertEquals(jdk, KeyGenerator.getInstance("RC4", PROVIDER).generateKey().getEncoded().length);
        assertEquals(jdk, KeyGenerator.getInstance("ARCFOUR", PROVIDER).generateKey().getEncoded().length);
    }

    /** Each final ends a message, with or without input: the next message is encrypted as a fresh cipher does. */
    @Test
    void eachFinalStartsTheKeystreamAnew() throws Exception {
        for (String algorithm : new String[] {"RC4", "ARCFOUR"}) {
            SecretKey key = KeyGenerator.getInstance(algorithm, PROVIDER).generateKey();
            Cipher jdk = Cipher.getInstance("ARCFOUR", "SunJCE");
            jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getEncoded(), "ARCFOUR"));
            byte[] expected = jdk.doFinal(MESSAGE);

            Cipher cipher = Cipher.getInstance(algorithm, PROVIDER);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            // The first message's output is discarded; only its effect on the cipher's state
            // matters.
            cipher.doFinal(MESSAGE);
            assertArrayEquals(expected, cipher.doFinal(MESSAGE), algorithm);
            // update consumes 56 keystream bytes and the bare doFinal() that follows takes no
            // input, yet the next message must still start the keystream afresh.
            cipher.update(MESSAGE);
            cipher.doFinal();
            assertArrayEquals(expected, cipher.doFinal(MESSAGE), algorithm);
        }
    }
}
