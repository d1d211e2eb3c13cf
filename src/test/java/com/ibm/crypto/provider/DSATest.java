/*
 * Checks this provider's DSA key factory, parameters and key-pair generator against the SUN
 * provider. A SUN 1024-bit key pair supplies the known numbers, and each test builds keys or
 * parameters from them with both providers. It then compares the encodings or the decoded numbers
 * in both directions. Malformed specs or bytes must raise the matching exception. The tests share
 * nothing but the provider reference, so they may run in any order.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.InvalidParameterException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.spec.DSAParameterSpec;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import org.junit.jupiter.api.Test;

/**
 * DSA keys, parameters and key-pair generation. Parameter generation and signing stop in their classes' static
 * initializers on the hidden strings, before any of their code runs, so they have no test here.
 */
class DSATest {
    /**
     * The provider under test comes from StreamCipherTest, so every test class here exercises the
     * same instance.
     */
    static final Provider PROVIDER = StreamCipherTest.PROVIDER;

    /** A key pair of the JDK's, whose numbers are the known input. */
    static KeyPair jdkPair() throws Exception {
        // SUN makes a fresh pair on every call, so the checks compare both providers on the same
        // numbers rather than on fixed values.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("DSA", "SUN");
        generator.initialize(1024);
        return generator.generateKeyPair();
    }

    /**
     * Compares p, q and g by value, so params held by different providers' key classes match
     * whenever their numbers do.
     */
    static void assertSameParams(DSAParams expected, DSAParams actual) {
        assertEquals(expected.getP(), actual.getP());
        assertEquals(expected.getQ(), actual.getQ());
        assertEquals(expected.getG(), actual.getG());
    }

    @Test
    void keysFromKnownNumbersAndTheirEncodingsMatchTheJdk() throws Exception {
        KeyPair jdk = jdkPair();
        DSAPrivateKey jdkPrivate = (DSAPrivateKey) jdk.getPrivate();
        DSAPublicKey jdkPublic = (DSAPublicKey) jdk.getPublic();
        DSAParams params = jdkPrivate.getParams();
        KeyFactory factory = KeyFactory.getInstance("DSA", PROVIDER);
        KeyFactory sun = KeyFactory.getInstance("DSA", "SUN");

        // Keys are built from raw numbers with this provider and their PKCS #8 and X.509 encodings
        // are handed to SUN. Equality with SUN's own keys shows the encodings carry the same x, y,
        // p, q and g.
        DSAPrivateKey ownPrivate = (DSAPrivateKey) factory.generatePrivate(
                new DSAPrivateKeySpec(jdkPrivate.getX(), params.getP(), params.getQ(), params.getG()));
        DSAPublicKey ownPublic = (DSAPublicKey) factory.generatePublic(
                new DSAPublicKeySpec(jdkPublic.getY(), params.getP(), params.getQ(), params.getG()));
        assertEquals(jdkPrivate, sun.generatePrivate(new PKCS8EncodedKeySpec(ownPrivate.getEncoded())));
        assertEquals(jdkPublic, sun.generatePublic(new X509EncodedKeySpec(ownPublic.getEncoded())));

        // The other direction: this provider decodes SUN's encodings, and the numbers it recovers
        // are compared field by field.
        DSAPrivateKey readPrivate = (DSAPrivateKey) factory.generatePrivate(new PKCS8EncodedKeySpec(jdkPrivate.getEncoded()));
        DSAPublicKey readPublic = (DSAPublicKey) factory.generatePublic(new X509EncodedKeySpec(jdkPublic.getEncoded()));
        assertEquals(jdkPrivate.getX(), readPrivate.getX());
        assertSameParams(params, readPrivate.getParams());
        assertEquals(jdkPublic.getY(), readPublic.getY());
        assertSameParams(params, readPublic.getParams());
    }

    @Test
    void keyFactoryRefusesBadSpecs() throws Exception {
        DSAParams params = ((DSAPrivateKey) jdkPair().getPrivate()).getParams();
        KeyFactory factory = KeyFactory.getInstance("DSA", PROVIDER);
        // A null x must surface as InvalidKeySpecException.
        assertThrows(InvalidKeySpecException.class,
                () -> factory.generatePrivate(new DSAPrivateKeySpec(null, params.getP(), params.getQ(), params.getG())));
        // Here p is null while y, q and g are set.
        assertThrows(InvalidKeySpecException.class,
                () -> factory.generatePublic(new DSAPublicKeySpec(params.getG(), null, params.getQ(), params.getG())));
        // A five-byte encoding that holds no key is refused the same way.
        assertThrows(InvalidKeySpecException.class,
                () -> factory.generatePublic(new X509EncodedKeySpec(new byte[] {48, 3, 2, 1, 0})));
    }

    @Test
    void parametersMatchTheJdk() throws Exception {
        DSAParams params = ((DSAPrivateKey) jdkPair().getPrivate()).getParams();
        // Both providers get the same spec, so their encodings must match byte for byte.
        DSAParameterSpec spec = new DSAParameterSpec(params.getP(), params.getQ(), params.getG());
        AlgorithmParameters jdk = AlgorithmParameters.getInstance("DSA", "SUN");
        jdk.init(spec);
        AlgorithmParameters own = AlgorithmParameters.getInstance("DSA", PROVIDER);
        own.init(spec);
        assertArrayEquals(jdk.getEncoded(), own.getEncoded());

        // A fresh instance initialised from SUN's bytes must re-encode them unchanged, so decoding
        // loses nothing.
        AlgorithmParameters read = AlgorithmParameters.getInstance("DSA", PROVIDER);
        read.init(jdk.getEncoded());
        assertArrayEquals(jdk.getEncoded(), read.getEncoded());
        // Three bytes that are not DSA parameters make init throw IOException, the exception
        // AlgorithmParameters.init(byte[]) declares.
        assertThrows(IOException.class, () -> AlgorithmParameters.getInstance("DSA", PROVIDER).init(new byte[] {2, 1, 5}));
    }

    /** Key-pair generation stops at its digest (a hidden name); what runs before it is the choice of sizes. */
    @Test
    void keyPairGeneratorTakesOnlyDsaSizes() throws Exception {
        // 576 is accepted while 1000 and 3072 are refused; 576 is 512 plus 64, while 1000 is not a
        // multiple of 64. Only initialize is called, so no key is generated.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("DSA", PROVIDER);
        assertDoesNotThrow(() -> generator.initialize(576));
        assertThrows(InvalidParameterException.class, () -> generator.initialize(1000));
        assertThrows(InvalidParameterException.class, () -> generator.initialize(3072));
    }
}
