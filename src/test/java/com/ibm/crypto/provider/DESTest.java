/*
 * Checks this provider's DES, triple DES and Blowfish pieces against SunJCE: the ciphers and the
 * DCNP variant, the CBC chaining of ChainedCipherMode over DESCore, the key generators and
 * factories, and the IV parameter encoding. SunJCE always gets the same key bytes rewrapped as a
 * SecretKeySpec, so outputs can be compared byte for byte.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.AlgorithmParameters;
import java.security.InvalidParameterException;
import java.security.Provider;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class DESTest {
    static final Provider PROVIDER = StreamCipherTest.PROVIDER;
    static final byte[] MESSAGE = StreamCipherTest.MESSAGE;

    @Test
    void desMatchesTheJdk() throws Exception {
        StreamCipherTest.roundTrip("DES", "DES", 56);
    }

    @Test
    void desedeMatchesTheJdk() throws Exception {
        StreamCipherTest.roundTrip("DESede", "DESede", 168);
    }

    @Test
    void blowfishMatchesTheJdk() throws Exception {
        StreamCipherTest.roundTrip("Blowfish", "Blowfish", 128);
    }

    /** DCNP is DES with the mode and padding its hidden strings name; those strings are empty, so ECB and the default padder. */
    @Test
    void dcnpMatchesTheJdkDes() throws Exception {
        SecretKey key = KeyGenerator.getInstance("DES", PROVIDER).generateKey();
        Cipher cipher = Cipher.getInstance("DCNP", PROVIDER);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] encrypted = cipher.doFinal(MESSAGE);
        // The reference is DES in ECB with PKCS5 padding.
        Cipher jdk = Cipher.getInstance("DES/ECB/PKCS5Padding", "SunJCE");
        jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getEncoded(), "DES"));
        assertArrayEquals(jdk.doFinal(MESSAGE), encrypted);
        cipher.init(Cipher.DECRYPT_MODE, key);
        assertArrayEquals(MESSAGE, cipher.doFinal(encrypted));
    }

    /** The chained call that ChainedCipherMode hands to DESCore, against the JDK's DES/CBC, in place and not. */
    @Test
    void desCoreChainsLikeTheJdkCbc() throws Exception {
        SecretKey key = KeyGenerator.getInstance("DES", PROVIDER).generateKey();
        // Eight bytes, one DES block.
        IvParameterSpec iv = new IvParameterSpec(new byte[] {9, 8, 7, 6, 5, 4, 3, 2});
        // Copying to 48 bytes gives six whole blocks, so NoPadding needs no pad.
        byte[] plain = java.util.Arrays.copyOf(MESSAGE, 48);
        Cipher jdk = Cipher.getInstance("DES/CBC/NoPadding", "SunJCE");
        jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getEncoded(), "DES"), iv);

        ChainedCipherMode cbc = new ChainedCipherMode();
        cbc.setUnderlying(new DESCore());
        cbc.init(key, iv);
        byte[] encrypted = new byte[48];
        // Encrypting in two calls of 16 and 32 bytes must match the JDK's single doFinal, so the
        // chain state has to carry over between calls.
        cbc.encrypt(plain, 0, 16, encrypted, 0);
        cbc.encrypt(plain, 16, 32, encrypted, 16);
        assertArrayEquals(jdk.doFinal(plain), encrypted);

        // Decrypting from the start needs the chain back at the IV, and the test relies on reset
        // for that.
        cbc.reset();
        // In place: in and out are the same array, which decrypt must handle.
        cbc.decrypt(encrypted, 0, 48, encrypted, 0);
        assertArrayEquals(plain, encrypted);
    }

    /** A first draw of zeros gets odd parity (01..01), which is weak, so the generator draws again. */
    @Test
    void desKeyGeneratorSetsOddParityAndRefusesWeakKeys() throws Exception {
        KeyGenerator generator = KeyGenerator.getInstance("DES", PROVIDER);
        // The DES key size is given as 56, so 64 is refused.
        assertThrows(InvalidParameterException.class, () -> generator.init(64));
        generator.init(new SecureRandom() {
            private int draws;

            @Override
            public void nextBytes(byte[] bytes) {
                // Draw d fills byte i with d * i, so the first draw is all zeros and the second is
                // 0, 1, ..., 7.
                for (int i = 0; i < bytes.length; i++) {
                    bytes[i] = (byte) (draws * i);
                }
                draws++;
            }
        });
        byte[] key = generator.generateKey().getEncoded();
        // This is the second draw with odd parity set in the low bit: 0 becomes 1, 3 (two bits)
        // becomes 2, 5 becomes 4 and 6 becomes 7, while 1, 2, 4 and 7 already have odd parity.
        assertArrayEquals(new byte[] {1, 1, 2, 2, 4, 4, 7, 7}, key);
        assertFalse(DESKeySpec.isWeak(key, 0));
    }

    /** Without a size, the generator gives three-key triple DES (168 bits), as the JDK's does. */
    @Test
    void desedeGeneratorDefaultsToThreeKeys() throws Exception {
        byte[] key = KeyGenerator.getInstance("DESede", PROVIDER).generateKey().getEncoded();
        // Different first and third 8-byte parts rule out two-key triple DES, where those parts
        // are equal.
        assertFalse(java.util.Arrays.equals(java.util.Arrays.copyOf(key, 8), java.util.Arrays.copyOfRange(key, 16, 24)));
    }

    @Test
    void keyFactoriesMakeKeysFromSpecs() throws Exception {
        // Every byte already has odd parity (e.g. 7 is 111 and 11 is 1011 in binary), so the keys
        // should come back unchanged.
        byte[] bytes = {1, 2, 4, 7, 8, 11, 13, 14, 16, 19, 21, 22, 25, 26, 28, 31, 32, 35, 37, 38, 41, 42, 44, 47};
        SecretKey des = SecretKeyFactory.getInstance("DES", PROVIDER).generateSecret(new DESKeySpec(bytes));
        // DESKeySpec takes only the first 8 bytes.
        assertArrayEquals(java.util.Arrays.copyOf(bytes, 8), des.getEncoded());
        SecretKey desede = SecretKeyFactory.getInstance("DESede", PROVIDER).generateSecret(new DESedeKeySpec(bytes));
        assertArrayEquals(bytes, desede.getEncoded());
    }

    /** The IV encoding (a DER OCTET STRING) matches the JDK's, and decoding it gives the same parameters. */
    @Test
    void parametersEncodeAndDecodeAnIv() throws Exception {
        IvParameterSpec iv = new IvParameterSpec(new byte[] {1, 2, 3, 4, 5, 6, 7, 8});
        for (String algorithm : new String[] {"DES", "DESede", "Blowfish"}) {
            AlgorithmParameters jdk = AlgorithmParameters.getInstance(algorithm, "SunJCE");
            jdk.init(iv);
            AlgorithmParameters params = AlgorithmParameters.getInstance(algorithm, PROVIDER);
            params.init(iv);
            assertArrayEquals(jdk.getEncoded(), params.getEncoded());
            AlgorithmParameters decoded = AlgorithmParameters.getInstance(algorithm, PROVIDER);
            // Decoding the JDK's encoding and encoding it again must give the same bytes back.
            decoded.init(jdk.getEncoded());
            assertArrayEquals(jdk.getEncoded(), decoded.getEncoded());
        }
    }
}
