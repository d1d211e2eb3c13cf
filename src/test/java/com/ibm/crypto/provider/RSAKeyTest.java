/*
 * Tests the package's RSA key classes by building them directly and exchanging encodings with
 * SunRsaSign. The first test builds the provider's keys from the components of a JDK key pair.
 * SunRsaSign then decodes their X.509 and PKCS #8 encodings, signs with the decoded private key
 * and verifies under the JDK's public key. Finally the provider's constructors parse the JDK's own
 * encodings. The second test checks the length rule that the constructors enforce by throwing
 * InvalidKeyException.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import org.junit.jupiter.api.Test;

/** The RSA key classes (no RSA service is registered: they are made directly). */
class RSAKeyTest {
    @Test
    void crtKeysAndTheirEncodingsMatchTheJdk() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
        generator.initialize(1024);
        KeyPair jdk = generator.generateKeyPair();
        java.security.interfaces.RSAPublicKey jdkPublic = (java.security.interfaces.RSAPublicKey) jdk.getPublic();
        java.security.interfaces.RSAPrivateCrtKey jdkPrivate = (java.security.interfaces.RSAPrivateCrtKey) jdk.getPrivate();
        KeyFactory sun = KeyFactory.getInstance("RSA", "SunRsaSign");

        RSAPublicKey ownPublic = new RSAPublicKey(jdkPublic.getModulus(), jdkPublic.getPublicExponent());
        RSAPrivateCrtKey ownPrivate = new RSAPrivateCrtKey(jdkPrivate.getModulus(), jdkPrivate.getPrivateExponent(),
                jdkPrivate.getPublicExponent(), jdkPrivate.getPrimeP(), jdkPrivate.getPrimeQ(),
                jdkPrivate.getPrimeExponentP(), jdkPrivate.getPrimeExponentQ(), jdkPrivate.getCrtCoefficient());
        // The provider's X.509 encoding must decode to a key equal to the JDK's, so the modulus
        // and public exponent survive the trip.
        assertEquals(jdkPublic, sun.generatePublic(new X509EncodedKeySpec(ownPublic.getEncoded())));
        // the key puts the larger prime first, so the JDK reads an equal key, not always the same bytes
        java.security.interfaces.RSAPrivateCrtKey back =
                (java.security.interfaces.RSAPrivateCrtKey) sun.generatePrivate(new PKCS8EncodedKeySpec(ownPrivate.getEncoded()));
        // Swapping the primes does not change the private exponent, so it can be compared
        // directly.
        assertEquals(jdkPrivate.getPrivateExponent(), back.getPrivateExponent());
        Signature signer = Signature.getInstance("SHA256withRSA", "SunRsaSign");
        signer.initSign(back);
        signer.update(StreamCipherTest.MESSAGE);
        Signature verifier = Signature.getInstance("SHA256withRSA", "SunRsaSign");
        verifier.initVerify(jdkPublic);
        verifier.update(StreamCipherTest.MESSAGE);
        // A signature made with the decoded private key must verify under the JDK's public key,
        // which wrong CRT values in the provider's encoding would break.
        assertTrue(verifier.verify(signer.sign()));

        // The direction is reversed here: the provider's constructors parse encodings that the JDK
        // wrote.
        RSAPublicKey readPublic = new RSAPublicKey(jdkPublic.getEncoded());
        RSAPrivateCrtKey readPrivate = new RSAPrivateCrtKey(jdkPrivate.getEncoded());
        assertEquals(jdkPublic.getModulus(), readPublic.getModulus());
        assertEquals(jdkPublic.getPublicExponent(), readPublic.getPublicExponent());
        assertEquals(jdkPrivate.getPrivateExponent(), readPrivate.getPrivateExponent());
        // Reading an encoding keeps its primes in their encoded order, so Q and the CRT
        // coefficient equal the JDK's.
        assertEquals(jdkPrivate.getPrimeQ(), readPrivate.getPrimeQ());
        assertEquals(jdkPrivate.getCrtCoefficient(), readPrivate.getCrtCoefficient());
    }

    @Test
    void keyLengthRuleRefusesShortModuliAndLongExponentsOfLongModuli() {
        // 65537 is the common 17-bit public exponent. longExponent, 2^64+1, is 65 bits long, and
        // n4096, 2^4095+1, is exactly 4096 bits.
        BigInteger e = BigInteger.valueOf(65537);
        BigInteger longExponent = BigInteger.ONE.shiftLeft(64).add(BigInteger.ONE);
        BigInteger n4096 = BigInteger.ONE.shiftLeft(4095).add(BigInteger.ONE);
        // 2^255+65537 is a 256-bit modulus, refused as too short.
        assertThrows(InvalidKeyException.class, () -> new RSAPublicKey(BigInteger.ONE.shiftLeft(255).add(e), e));
        // 2^510+65537 is 511 bits, and RSAPrivateKey refuses it as well.
        assertThrows(InvalidKeyException.class, () -> new RSAPrivateKey(BigInteger.ONE.shiftLeft(510).add(e), e));
        // A 4096-bit modulus with a 65-bit exponent is refused, while the same modulus with 65537
        // is accepted.
        assertThrows(InvalidKeyException.class, () -> new RSAPublicKey(n4096, longExponent));
        assertDoesNotThrow(() -> new RSAPublicKey(n4096, e));
        // A 3072-bit modulus, 2^3071+65537, still accepts the 65-bit exponent, so the exponent
        // limit applies only to moduli longer than this.
        assertDoesNotThrow(() -> new RSAPublicKey(BigInteger.ONE.shiftLeft(3071).add(e), longExponent));
    }
}
