/*
 * Tests this provider's AES cipher, AES key wrap and GCM core by comparing their output with
 * SunJCE's on the same key bytes. It also checks that changed padding, wrapped keys and tags are
 * refused. Keys come from providerKey and reach SunJCE as their encoded bytes.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.Provider;

import javax.crypto.AEADBadTagException;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class AESTest {
    static final Provider PROVIDER = StreamCipherTest.PROVIDER;
    static final byte[] MESSAGE = StreamCipherTest.MESSAGE;

    /** A key of this provider's own (algorithm and format are the empty hidden strings), as the AES ciphers take. */
    static SecretKey providerKey(int bits) throws Exception {
        KeyGenerator generator = KeyGenerator.getInstance("ARCFOUR", PROVIDER);
        generator.init(bits);
        return generator.generateKey();
    }

    static Cipher jdk(String transformation, int mode, Key key) throws Exception {
        // SunJCE is named explicitly so the comparison never runs against this provider itself.
        Cipher cipher = Cipher.getInstance(transformation, "SunJCE");
        // Rewraps the encoded bytes as an AES SecretKeySpec, so both ciphers run with the same key
        // bytes.
        cipher.init(mode, new SecretKeySpec(key.getEncoded(), "AES"));
        return cipher;
    }

    @Test
    void aesMatchesTheJdkForEachKeySize() throws Exception {
        for (int bits : new int[] {128, 192, 256}) {
            SecretKey key = providerKey(bits);
            // "AES" alone must act as ECB with PKCS5 padding, since its output is compared with
            // SunJCE's AES/ECB/PKCS5Padding.
            Cipher cipher = Cipher.getInstance("AES", PROVIDER);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] encrypted = cipher.doFinal(MESSAGE);
            assertArrayEquals(jdk("AES/ECB/PKCS5Padding", Cipher.ENCRYPT_MODE, key).doFinal(MESSAGE), encrypted);

            cipher.init(Cipher.DECRYPT_MODE, key);
            // Splitting at 20 bytes cuts mid-block, so the 4 leftover bytes must carry over from
            // update into doFinal.
            byte[] decrypted = cipher.update(encrypted, 0, 20);
            assertArrayEquals(MESSAGE, concat(decrypted, cipher.doFinal(encrypted, 20, encrypted.length - 20)));
        }
    }

    @Test
    void aesRefusesABadPad() throws Exception {
        SecretKey key = providerKey(128);
        // The last byte, 2, claims two pad bytes, but the byte before it is 3, so the padding is
        // bad.
        byte[] badlyPadded = new byte[16];
        badlyPadded[14] = 3;
        badlyPadded[15] = 2;
        // NoPadding encryption of exactly one block puts these bytes straight under AES, so
        // decryption recovers them before unpadding.
        byte[] encrypted = jdk("AES/ECB/NoPadding", Cipher.ENCRYPT_MODE, key).doFinal(badlyPadded);
        Cipher cipher = Cipher.getInstance("AES", PROVIDER);
        cipher.init(Cipher.DECRYPT_MODE, key);
        assertThrows(BadPaddingException.class, () -> cipher.doFinal(encrypted));
    }

    @Test
    void aesWrapMatchesTheJdkAndTakesAnUnalignedKey() throws Exception {
        SecretKey kek = providerKey(256);
        // 24 bytes is a multiple of 8, the case that SunJCE's plain AESWrap handles.
        SecretKey aligned = new SecretKeySpec(MESSAGE, 0, 24, "AES");
        assertArrayEquals(jdk("AESWrap", Cipher.WRAP_MODE, kek).wrap(aligned), wrapAndUnwrap(kek, aligned));
    }

    /** Keys whose length is not a multiple of 8 are wrapped as RFC 5649 says, as the JDK's AES/KWP. */
    @Test
    void aesWrapOfUnalignedKeysMatchesTheJdkKwp() throws Exception {
        SecretKey kek = providerKey(128);
        // 20 and 7 are not multiples of 8; 7 bytes pad out to a single 8-byte block, the shortest
        // case of the padded wrap.
        for (int length : new int[] {20, 7}) {
            SecretKey secret = new SecretKeySpec(MESSAGE, 0, length, "HmacSHA256");
            byte[] jdkWrapped = jdk("AES/KWP/NoPadding", Cipher.WRAP_MODE, kek).wrap(secret);
            assertArrayEquals(jdkWrapped, wrapAndUnwrap(kek, secret));

            Cipher cipher = Cipher.getInstance("AESWrap", PROVIDER);
            cipher.init(Cipher.UNWRAP_MODE, kek);
            assertArrayEquals(secret.getEncoded(),
                    cipher.unwrap(jdkWrapped, "HmacSHA256", Cipher.SECRET_KEY).getEncoded());
            // A one-bit change must fail the integrity check on unwrap.
            jdkWrapped[3] ^= 1;
            assertThrows(InvalidKeyException.class, () -> cipher.unwrap(jdkWrapped, "HmacSHA256", Cipher.SECRET_KEY));
        }
    }

    static byte[] wrapAndUnwrap(SecretKey kek, SecretKey secret) throws Exception {
        Cipher cipher = Cipher.getInstance("AESWrap", PROVIDER);
        cipher.init(Cipher.WRAP_MODE, kek);
        byte[] wrapped = cipher.wrap(secret);
        cipher.init(Cipher.UNWRAP_MODE, kek);
        // Unwraps under the secret's own algorithm name, then checks that the same bytes came
        // back.
        Key unwrapped = cipher.unwrap(wrapped, secret.getAlgorithm(), Cipher.SECRET_KEY);
        assertArrayEquals(secret.getEncoded(), unwrapped.getEncoded());
        return wrapped;
    }

    /** The GCM core as AESGCMCipher drives it (the cipher itself stops at its AlgorithmParameters lookup). */
    @Test
    void gcmMatchesTheJdkAndRefusesAChangedTag() throws Exception {
        SecretKey key = providerKey(128);
        byte[] aad = {1, 2, 3, 4, 5};
        // A 12-byte IV is used directly as the counter start, while a 16-byte IV goes through
        // GHASH first, so both GCM paths are covered.
        for (byte[] iv : new byte[][] {new byte[12], "sixteen byte iv!".getBytes()}) {
            GCMParameterSpec spec = new GCMParameterSpec(128, iv);
            AESGCMCrypt crypt = new AESGCMCrypt();
            crypt.init(key, spec);
            crypt.updateAAD(aad);
            // Sixteen extra bytes hold the 128-bit tag appended after the cipher text.
            byte[] sealed = new byte[MESSAGE.length + 16];
            crypt.encrypt(MESSAGE, 0, MESSAGE.length, sealed, 0);

            Cipher jdk = Cipher.getInstance("AES/GCM/NoPadding", "SunJCE");
            jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getEncoded(), "AES"), spec);
            jdk.updateAAD(aad);
            assertArrayEquals(jdk.doFinal(MESSAGE), sealed);

            byte[] opened = new byte[MESSAGE.length];
            // Each pass starts with init and the same AAD, since the tag covers the AAD.
            crypt.init(key, spec);
            crypt.updateAAD(aad);
            // The tag is handed over through setTag before decrypt runs.
            crypt.setTag(java.util.Arrays.copyOfRange(sealed, MESSAGE.length, sealed.length));
            crypt.decrypt(sealed, 0, sealed.length, opened, 0);
            assertArrayEquals(MESSAGE, opened);

            // Flips a bit in the last tag byte, so the copied tag no longer matches.
            sealed[sealed.length - 1] ^= 1;
            crypt.init(key, spec);
            crypt.updateAAD(aad);
            crypt.setTag(java.util.Arrays.copyOfRange(sealed, MESSAGE.length, sealed.length));
            assertThrows(AEADBadTagException.class, () -> crypt.decrypt(sealed, 0, sealed.length, opened, 0));
        }
    }

    static byte[] concat(byte[] first, byte[] second) {
        byte[] both = java.util.Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, both, first.length, second.length);
        return both;
    }
}
