/*
 * Checks the provider's RC2 cipher, key generator and secret key factory against SunJCE's RC2.
 * Every case goes through matchesTheJdk, which encrypts with the provider, compares the result
 * with SunJCE using the same key bytes and parameter spec, and then decrypts on the same Cipher.
 * The provider and message come from StreamCipherTest, so all the test classes share one provider
 * instance.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.Provider;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class RC2Test {
    static final Provider PROVIDER = StreamCipherTest.PROVIDER;
    static final byte[] MESSAGE = StreamCipherTest.MESSAGE;

    /** Encrypts with the provider's RC2 (ECB, PKCS5 padding), checks against the JDK's, then decrypts. */
    static void matchesTheJdk(Key key, AlgorithmParameterSpec spec) throws Exception {
        Cipher cipher = Cipher.getInstance("RC2", PROVIDER);
        cipher.init(Cipher.ENCRYPT_MODE, key, spec);
        // MESSAGE is 56 bytes, a whole number of 8-byte RC2 blocks, so PKCS5 padding adds a full
        // block and both ciphertexts are 64 bytes.
        byte[] encrypted = cipher.doFinal(MESSAGE);

        Cipher jdk = Cipher.getInstance("RC2/ECB/PKCS5Padding", "SunJCE");
        // Only the key's raw bytes reach SunJCE, wrapped in a SecretKeySpec, so the JDK cipher
        // does not depend on the provider's key class.
        jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getEncoded(), "RC2"), spec);
        assertArrayEquals(jdk.doFinal(MESSAGE), encrypted);

        // The same Cipher is re-initialised, which checks that init clears the state left by
        // encryption.
        cipher.init(Cipher.DECRYPT_MODE, key, spec);
        assertArrayEquals(MESSAGE, cipher.doFinal(encrypted));
    }

    /** Default effective bits (eight times the key length) and bits set by RC2ParameterSpec, on generated keys. */
    @Test
    void rc2MatchesTheJdkForDefaultAndGivenEffectiveBits() throws Exception {
        KeyGenerator generator = KeyGenerator.getInstance("RC2", PROVIDER);
        generator.init(128);
        SecretKey key = generator.generateKey();
        // A null spec leaves the effective bits at their default, 128 for this 16-byte key.
        matchesTheJdk(key, null);
        // 63 effective bits is fewer than the key's 128 and not a whole number of bytes.
        matchesTheJdk(key, new RC2ParameterSpec(63));
        // A 1024-bit key is 128 bytes, and 1024 effective bits is the largest value RC2 allows.
        generator.init(1024);
        matchesTheJdk(generator.generateKey(), new RC2ParameterSpec(1024));

        Cipher cipher = Cipher.getInstance("RC2", PROVIDER);
        // 1025 effective bits is one above that largest value, so init must reject it.
        assertThrows(InvalidAlgorithmParameterException.class,
                () -> cipher.init(Cipher.ENCRYPT_MODE, key, new RC2ParameterSpec(1025)));
    }

    @Test
    void secretKeyFactoryMakesWorkingKeysFromBothSpecs() throws Exception {
        SecretKeyFactory factory = SecretKeyFactory.getInstance("RC2", PROVIDER);
        // Ten ASCII characters give a 10-byte, 80-bit key.
        byte[] raw = "ten bytes!".getBytes();
        // The factory must take both the package's RC2KeySpec and a plain SecretKeySpec and keep
        // the raw bytes unchanged.
        SecretKey fromRc2Spec = factory.generateSecret(new RC2KeySpec(raw));
        SecretKey fromSecretKeySpec = factory.generateSecret(new SecretKeySpec(raw, "RC2"));
        assertArrayEquals(raw, fromRc2Spec.getEncoded());
        assertArrayEquals(raw, fromSecretKeySpec.getEncoded());
        matchesTheJdk(fromRc2Spec, new RC2ParameterSpec(40));
    }
}
