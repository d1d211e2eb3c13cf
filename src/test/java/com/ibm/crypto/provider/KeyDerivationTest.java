/*
 * Checks this provider's key generators, key factories, MD5, password-based ciphers and
 * parameters, and TLS key derivation. Where the JDK offers the same function, SUN or SunJCE
 * computes the result on the same input and the outputs are compared byte for byte. Otherwise the
 * test checks sizes, fixed bytes or the exception a bad argument must raise. SALT is shared as
 * salt, key bytes and random input, and StreamCipherTest.MESSAGE supplies the data.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

import ibm.security.internal.spec.TlsMasterSecretParameterSpec;
import ibm.security.internal.spec.TlsRsaPremasterSecretParameterSpec;

class KeyDerivationTest {
    static final Provider PROVIDER = StreamCipherTest.PROVIDER;
    /**
     * Eight ASCII bytes. The PBE tests use them both as salt and as key material, and the TLS test
     * pads them with zeros to 32 bytes.
     */
    static final byte[] SALT = "saltSALT".getBytes();

    @Test
    void hmacKeyGeneratorsMakeKeysOfTheirDefaultOrAskedSize() throws Exception {
        String[] names = {"HmacMD2", "HmacMD5", "HmacSHA1", "HmacSHA224", "HmacSHA256"};
        // HmacMD2 defaults to 16 bytes, the others to 64.
        int[] defaultBytes = {16, 64, 64, 64, 64};
        for (int i = 0; i < names.length; i++) {
            KeyGenerator generator = KeyGenerator.getInstance(names[i], PROVIDER);
            assertEquals(defaultBytes[i], generator.generateKey().getEncoded().length, names[i]);
            // init takes bits: 100 bits round up to 13 bytes, since 12 bytes hold only 96.
            generator.init(100);
            assertEquals(13, generator.generateKey().getEncoded().length, names[i]);
        }
    }

    @Test
    void md5MatchesTheJdk() throws Exception {
        MD5 md5 = new MD5();
        // 55 and 56 straddle MD5's padding limit. 55 bytes plus the 0x80 byte and the 8-byte
        // length fill one 64-byte block exactly, while 56 bytes need a second block. 64 and 1000
        // cover one and many whole blocks, and 0 covers the empty message.
        for (int length : new int[] {0, 3, 55, 56, 64, 1000}) {
            byte[] data = Arrays.copyOf(StreamCipherTest.MESSAGE, length);
            // One MD5 object serves every length, so each check also relies on engineDigest
            // leaving it ready for the next message.
            md5.engineUpdate(data, 0, length);
            assertArrayEquals(MessageDigest.getInstance("MD5", "SUN").digest(data), md5.engineDigest(), "length " + length);
        }
    }

    @Test
    void pkcs5DerivedKeyIsTheJdksPbkdf2() throws Exception {
        char[] password = "correct horse".toCharArray();
        // Both sides use 1000 iterations and a 160-bit key, which is one HMAC-SHA1 output. The
        // HmacSHA1 name selects the same PRF that PBKDF2WithHmacSHA1 uses.
        SecretKey derived = SecretKeyFactory.getInstance("PKCS5DerivedKey", PROVIDER)
                .generateSecret(new PKCS5DerivedKeySpec(password, SALT, 1000, 160, "HmacSHA1"));
        SecretKey jdk = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1", "SunJCE")
                .generateSecret(new PBEKeySpec(password, SALT, 1000, 160));
        assertArrayEquals(jdk.getEncoded(), derived.getEncoded());
    }

    @Test
    void pkcs5KeyEncodesThePasswordAndAlgorithm() throws Exception {
        SecretKey key = SecretKeyFactory.getInstance("PKCS5Key", PROVIDER)
                .generateSecret(new PKCS5KeySpec("pw".toCharArray(), "DES"));
        // The encoding is compared with fixed bytes, so any change in how the password or
        // algorithm name is written shows up here.
        assertArrayEquals(new byte[] {4, 2, 'p', 'w', 0x13, 3, 'D', 'E', 'S'}, key.getEncoded());
    }

    /** Each password-based cipher (but the one that stops in its constructor) needs a salt to decrypt with. */
    @Test
    void pbeCiphersRefuseToDecryptWithoutParameters() throws Exception {
        for (Provider.Service service : PROVIDER.getServices()) {
            String name = service.getAlgorithm();
            // Services are found by type and name prefix, so a PBE cipher added to the provider is
            // checked without changing the test.
            if (service.getType().equals("Cipher") && name.startsWith("PBE") && !name.equals("PBEWithMD5AndTripleDES")) {
                Cipher cipher = Cipher.getInstance(name, PROVIDER);
                // Cipher.init with only a key throws InvalidKeyException when the cipher needs
                // parameters it cannot make itself, as when decrypting without a salt.
                assertThrows(InvalidKeyException.class,
                        () -> cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(SALT, name)), name);
            }
        }
    }

    /** PKCS #5 iteration counts are positive; zero would key the cipher with the zeroed password buffer. */
    @Test
    void pbes1CiphersRefuseAnIterationCountOfZero() throws Exception {
        for (String name : new String[] {"PBEWithMD2AndDES", "PBEWithMD5AndDES", "PBEWithSHA1AndDES",
                "PBEWithMD2AndRC2", "PBEWithMD5AndRC2", "PBEWithSHA1AndRC2"}) {
            Cipher cipher = Cipher.getInstance(name, PROVIDER);
            // The eight SALT bytes serve as both key and salt, so only the zero count can make
            // init fail.
            assertThrows(InvalidAlgorithmParameterException.class, () -> cipher.init(Cipher.ENCRYPT_MODE,
                    new SecretKeySpec(SALT, name), new PBEParameterSpec(SALT, 0)), name);
        }
    }

    @Test
    void pbeWithShaAnd40BitRc4NeedsASaltToUnwrap() throws Exception {
        Cipher cipher = Cipher.getInstance("PBEWithSHAAnd40BitRC4", PROVIDER);
        // The cast picks the init overload that takes a spec, since a bare null would match both
        // it and the overload taking AlgorithmParameters.
        assertThrows(InvalidAlgorithmParameterException.class, () -> cipher.init(Cipher.UNWRAP_MODE,
                new SecretKeySpec(SALT, "PBEWithSHAAnd40BitRC4"), (AlgorithmParameterSpec) null));
    }

    @Test
    void pbeParametersReadAndWriteTheJdksEncoding() throws Exception {
        // SunJCE's PBEWithMD5AndDES parameters hold the same salt and count, and this provider's
        // generic PBE parameters must encode them to the same bytes.
        AlgorithmParameters jdk = AlgorithmParameters.getInstance("PBEWithMD5AndDES", "SunJCE");
        jdk.init(new PBEParameterSpec(SALT, 2048));
        AlgorithmParameters ours = AlgorithmParameters.getInstance("PBE", PROVIDER);
        ours.init(new PBEParameterSpec(SALT, 2048));
        assertArrayEquals(jdk.getEncoded(), ours.getEncoded());
        // A fresh instance read from the JDK's bytes must write them back unchanged.
        ours = AlgorithmParameters.getInstance("PBE", PROVIDER);
        ours.init(jdk.getEncoded());
        assertArrayEquals(jdk.getEncoded(), ours.getEncoded());
    }

    @Test
    void tlsRsaPremasterSecretStartsWithTheClientVersion() throws Exception {
        KeyGenerator generator = KeyGenerator.getInstance("TlsRsaPremasterSecret", PROVIDER);
        // 0x0303 is TLS 1.2 as major 3, minor 3, and the first two bytes of an RSA premaster
        // secret are the client version.
        generator.init(new TlsRsaPremasterSecretParameterSpec(0x0303, 0x0303));
        byte[] premaster = generator.generateKey().getEncoded();
        assertEquals(48, premaster.length);
        assertEquals(3, premaster[0]);
        assertEquals(3, premaster[1]);
    }

    /** TLS 1.2: P_SHA256 of the premaster over the (empty) label and the two randoms, 48 bytes. */
    @Test
    void tls12MasterSecretIsThePrfOverTheRandoms() throws Exception {
        byte[] premasterBytes = Arrays.copyOf(StreamCipherTest.MESSAGE, 48);
        // A 48-byte premaster secret; ARCFOURSecretKey wraps the bytes as a SecretKey for the
        // spec.
        SecretKey premaster = new ARCFOURSecretKey(premasterBytes);
        // copyOf pads the eight-byte SALT with zeros to 32 bytes, and the server random is 32
        // bytes of MESSAGE from offset 10.
        byte[] clientRandom = Arrays.copyOf(SALT, 32);
        byte[] serverRandom = Arrays.copyOfRange(StreamCipherTest.MESSAGE, 10, 42);
        KeyGenerator generator = KeyGenerator.getInstance("TlsMasterSecret", PROVIDER);
        generator.init(new TlsMasterSecretParameterSpec(premaster, 3, 3, clientRandom, serverRandom,
                "TLS_RSA_WITH_AES_128_CBC_SHA", "SHA-256", 32, 64));

        // The expected value is built by hand: A(1) = HMAC(seed), then HMAC(A(1) + seed) and
        // HMAC(A(2) + seed) with A(2) = HMAC(A(1)). That gives 64 bytes, of which the first 48 are
        // the master secret.
        byte[] seed = AESTest.concat(clientRandom, serverRandom);
        Mac hmac = Mac.getInstance("HmacSHA256", "SunJCE");
        hmac.init(new SecretKeySpec(premasterBytes, "HmacSHA256"));
        byte[] a1 = hmac.doFinal(seed);
        byte[] expected = AESTest.concat(hmac.doFinal(AESTest.concat(a1, seed)),
                hmac.doFinal(AESTest.concat(hmac.doFinal(a1), seed)));
        assertArrayEquals(Arrays.copyOf(expected, 48), generator.generateKey().getEncoded());
    }
}
