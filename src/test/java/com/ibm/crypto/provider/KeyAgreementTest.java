/*
 * Checks this provider's DH and ECDH key agreement against SunJCE and SunEC. JDK-made keys are
 * first round-tripped through this provider's key factory, so the agreement runs on key objects
 * this provider decoded. Its secret is compared with the JDK's secret computed from the opposite
 * side, since both parties of a Diffie-Hellman exchange reach the same value. Where the JDK has no
 * counterpart, two runs of this provider are compared with each other. One test checks that a
 * failed output call leaves the agreed secret available.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigInteger;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.KeyAgreement;
import javax.crypto.ShortBufferException;
import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.spec.DHPrivateKeySpec;

import org.junit.jupiter.api.Test;

class KeyAgreementTest {
    static final Provider PROVIDER = StreamCipherTest.PROVIDER;

    /**
     * A null provider name selects this provider; any other name is looked up by name. One init,
     * one final doPhase and generateSecret make a two-party agreement from mine's private value
     * and theirs' public value.
     */
    static byte[] agree(String algorithm, String provider, Key mine, Key theirs) throws Exception {
        KeyAgreement agreement = provider == null ? KeyAgreement.getInstance(algorithm, PROVIDER)
                : KeyAgreement.getInstance(algorithm, provider);
        agreement.init(mine);
        agreement.doPhase(theirs, true);
        return agreement.generateSecret();
    }

    /** Reads the JDK key's encodings with this provider's factory, then the factory's encodings with the JDK's. */
    static KeyPair roundTripEncodings(String algorithm, KeyPair jdk) throws Exception {
        // The keys decoded here become the returned pair, so later agreements run on this
        // provider's key objects.
        KeyFactory ours = KeyFactory.getInstance(algorithm, PROVIDER);
        PrivateKey privateKey = ours.generatePrivate(new PKCS8EncodedKeySpec(jdk.getPrivate().getEncoded()));
        PublicKey publicKey = ours.generatePublic(new X509EncodedKeySpec(jdk.getPublic().getEncoded()));
        // getInstance without a provider takes the highest-priority provider offering the
        // algorithm. Equality with the original keys shows the re-encoded bytes read back to the
        // same keys.
        KeyFactory theirs = KeyFactory.getInstance(algorithm);
        assertEquals(jdk.getPrivate(), theirs.generatePrivate(new PKCS8EncodedKeySpec(privateKey.getEncoded())));
        assertEquals(jdk.getPublic(), theirs.generatePublic(new X509EncodedKeySpec(publicKey.getEncoded())));
        // KeyPair takes the public key first.
        return new KeyPair(publicKey, privateKey);
    }

    @Test
    void dhAgreesWithTheJdk() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("DH", "SunJCE");
        // 2048-bit DH; both pairs come from one generator and so share the parameters the
        // agreement needs.
        generator.initialize(2048);
        KeyPair alice = generator.generateKeyPair();
        KeyPair bob = roundTripEncodings("DH", generator.generateKeyPair());
        DHPrivateKey bobs = (DHPrivateKey) bob.getPrivate();
        // Rebuilds bob's private key from its x, p and g, so the spec path is checked as well as
        // the encoded path.
        PrivateKey fromNumbers = KeyFactory.getInstance("DH", PROVIDER).generatePrivate(
                new DHPrivateKeySpec(bobs.getX(), bobs.getParams().getP(), bobs.getParams().getG()));

        // SunJCE computes alice's side, and this provider computes bob's side with both forms of
        // bob's key; all three results must be identical.
        byte[] expected = agree("DH", "SunJCE", alice.getPrivate(), bob.getPublic());
        assertArrayEquals(expected, agree("DH", null, bob.getPrivate(), alice.getPublic()));
        assertArrayEquals(expected, agree("DH", null, fromNumbers, alice.getPublic()));
    }

    @Test
    void ecdhAgreesWithTheJdkOnAPrimeCurve() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "SunEC");
        // secp256r1 is a named prime curve that SunEC supports, so the JDK can give the expected
        // secret.
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair alice = generator.generateKeyPair();
        KeyPair bob = roundTripEncodings("EC", generator.generateKeyPair());
        assertArrayEquals(agree("ECDH", "SunEC", alice.getPrivate(), bob.getPublic()),
                agree("ECDH", null, bob.getPrivate(), alice.getPublic()));
    }

    /**
     * The JDK has no binary-curve ECDH: both sides' public points come from ECUtils here; ECDH refuses a point
     * off the curve, and both sides must reach the same secret.
     */
    @Test
    void ecdhAgreesWithItselfOnABinaryCurve() throws Exception {
        // sect163k1 is a binary curve; its parameters come from ECNamedCurve.
        ECParameterSpec curve = ECNamedCurve.getECParameterSpec("sect163k1");
        KeyFactory factory = KeyFactory.getInstance("EC", PROVIDER);
        // Fixed scalars make the run repeatable. Each scalar gives one side's private key and,
        // multiplied with the generator, its public point.
        BigInteger a = new BigInteger("1234567890123456789012345678901234567");
        BigInteger b = new BigInteger("9876543210987654321098765432109876543");
        PrivateKey alice = factory.generatePrivate(new ECPrivateKeySpec(a, curve));
        PrivateKey bob = factory.generatePrivate(new ECPrivateKeySpec(b, curve));
        PublicKey alicePublic = new ECPublicKey(ECUtils.scalarMultiply(a, curve.getGenerator(), curve.getCurve()), curve);
        PublicKey bobPublic = new ECPublicKey(ECUtils.scalarMultiply(b, curve.getGenerator(), curve.getCurve()), curve);
        // alice computes a·(b·G) and bob computes b·(a·G); these are the same point, so the two
        // secrets must match.
        assertArrayEquals(agree("ECDH", null, alice, bobPublic), agree("ECDH", null, bob, alicePublic));
    }

    /** A buffer too short for the secret is refused as such, and the secret can still be had afterwards. */
    @Test
    void ecdhRefusesAShortBufferAndKeepsTheSecret() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "SunEC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair alice = generator.generateKeyPair();
        KeyPair bob = generator.generateKeyPair();
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH", PROVIDER);
        agreement.init(bob.getPrivate());
        agreement.doPhase(alice.getPublic(), true);
        // The buffer has 40 bytes, but from offset 10 only 30 remain, fewer than the 32-byte
        // secret of a 256-bit curve.
        assertThrows(ShortBufferException.class, () -> agreement.generateSecret(new byte[40], 10));
        // The same agreement object still yields the full secret after the failed call, and it
        // equals SunEC's result from the other side.
        assertArrayEquals(agree("ECDH", "SunEC", alice.getPrivate(), bob.getPublic()), agreement.generateSecret());
    }
}
