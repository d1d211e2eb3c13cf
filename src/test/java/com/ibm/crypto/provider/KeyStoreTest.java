/*
 * Checks the JCEKS key store's in-memory entries, its loading of stores written by SunJCE, and its
 * refusal of foreign or unsafe input. It also checks the X.509 factory's interning of
 * certificates. Bouncy Castle makes fresh certificates per test, and SunJCE writes stores that
 * give input bytes in the real format. Each test builds or loads a store and checks alias
 * handling, entry kinds and exceptions. The tests share only the provider and the password.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Provider;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Set;

import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;

/**
 * The JCEKS key store's entries and load, and the X.509 certificate factory's cache. Storing, loading with a
 * password, loading certificates and recovering keys stop on the hidden strings, as do the PKCS #12 and RACF
 * stores and the certificate factory's constructor; those have no test here.
 */
class KeyStoreTest {
    static final Provider PROVIDER = StreamCipherTest.PROVIDER;
    /**
     * The password under which SunJCE writes its stores and protects its keys.
     */
    static final char[] PASSWORD = "secret".toCharArray();

    /** A self-signed RSA certificate made with Bouncy Castle. */
    static X509Certificate certificate(String name) throws Exception {
        // A fresh 2048-bit RSA pair per certificate, so no two certificates share a key.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
        generator.initialize(2048);
        java.security.KeyPair pair = generator.generateKeyPair();
        X500Name subject = new X500Name("CN=" + name);
        // Subject and issuer are the same name and the serial is 1; 86400000 ms makes the
        // certificate valid for one day from now.
        return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(subject,
                BigInteger.ONE, new Date(), new Date(System.currentTimeMillis() + 86400000L), subject, pair.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
    }

    @Test
    void jceksKeepsTrustedCertificatesAndProtectedKeysUnderLowerCaseAliases() throws Exception {
        X509Certificate trusted = certificate("trusted");
        Certificate[] chain = {certificate("key")};
        KeyStore store = KeyStore.getInstance("JCEKS", PROVIDER);
        // Loading from null creates an empty store; a KeyStore must be loaded before entries can
        // be set.
        store.load(null, null);
        store.setCertificateEntry("Trusted", trusted);
        // The key entry is given as raw protected bytes with a one-certificate chain.
        store.setKeyEntry("Key", new byte[] {1, 2, 3}, chain);

        // Aliases come back lower-cased, so both mixed-case names appear in lower case, and
        // lookups with any case find them.
        assertEquals(Set.of("trusted", "key"), Set.copyOf(Collections.list(store.aliases())));
        assertTrue(store.containsAlias("TRUSTED"));
        assertTrue(store.isCertificateEntry("trusted"));
        assertFalse(store.isKeyEntry("trusted"));
        assertTrue(store.isKeyEntry("KEY"));
        // assertSame shows the store returns the certificate object it was given.
        assertSame(trusted, store.getCertificate("trusted"));
        assertSame(chain[0], store.getCertificate("key"));
        assertArrayEquals(chain, store.getCertificateChain("key"));
        // The chain, by contrast, comes back as a new array holding the same certificates, so
        // callers cannot change the stored array through it.
        assertNotSame(chain, store.getCertificateChain("key"));
        assertEquals("key", store.getCertificateAlias(chain[0]));
        // A certificate entry has no key, so getKey answers null rather than throwing.
        assertNull(store.getKey("trusted", PASSWORD));
        // the bytes of a key entry must be an EncryptedPrivateKeyInfo to be recovered
        assertThrows(UnrecoverableKeyException.class, () -> store.getKey("key", PASSWORD));
        // a key entry is not overwritten by a certificate, and a store is written only with a password
        assertThrows(KeyStoreException.class, () -> store.setCertificateEntry("key", trusted));
        assertThrows(IllegalArgumentException.class, () -> store.store(new ByteArrayOutputStream(), null));

        // Deleting by an upper-case alias works because lookups ignore case; afterwards the
        // certificate maps to no alias.
        store.deleteEntry("TRUSTED");
        assertEquals(1, store.size());
        assertNull(store.getCertificateAlias(trusted));
    }

    @Test
    void jceksLoadsTheJdksSecretKeyStoreWithoutPassword() throws Exception {
        KeyStore jdk = KeyStore.getInstance("JCEKS", "SunJCE");
        jdk.load(null, null);
        // A 16-byte all-zero AES key suffices, because the test checks only the entry's presence,
        // kind and date.
        jdk.setKeyEntry("Secret", new SecretKeySpec(new byte[16], "AES"), PASSWORD, null);
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        jdk.store(written, PASSWORD);

        KeyStore store = KeyStore.getInstance("JCEKS", PROVIDER);
        // Loaded with a null password: alias, entry kind and creation date can all be read without
        // recovering the key.
        store.load(new ByteArrayInputStream(written.toByteArray()), null);
        assertEquals(Collections.singletonList("secret"), Collections.list(store.aliases()));
        assertTrue(store.isKeyEntry("secret"));
        // The creation date written by SunJCE must come back unchanged.
        assertEquals(jdk.getCreationDate("Secret"), store.getCreationDate("secret"));
    }

    @Test
    void jceksLoadsAKeyEntryWithoutChainAsHavingNoCertificate() throws Exception {
        KeyStore jdk = KeyStore.getInstance("JCEKS", "SunJCE");
        jdk.load(null, null);
        // A null chain makes a key entry without certificates.
        jdk.setKeyEntry("Key", new byte[] {1, 2, 3}, null);
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        jdk.store(written, PASSWORD);

        KeyStore store = KeyStore.getInstance("JCEKS", PROVIDER);
        store.load(new ByteArrayInputStream(written.toByteArray()), null);
        assertTrue(store.isKeyEntry("key"));
        // Both certificate lookups give null for such an entry.
        assertNull(store.getCertificate("key"));
        assertNull(store.getCertificateChain("key"));
        // Searching for a certificate that is not in the store also gives null while a chainless
        // entry is present.
        assertNull(store.getCertificateAlias(certificate("other")));
    }

    @Test
    void jceksLoadRefusesWhatIsNotAJceksStore() throws Exception {
        KeyStore store = KeyStore.getInstance("JCEKS", PROVIDER);
        // Eight bytes that are not a JCEKS store make load fail with IOException.
        assertThrows(IOException.class, () -> store.load(new ByteArrayInputStream(new byte[] {
            (byte) 0xca, (byte) 0xfe, (byte) 0xba, (byte) 0xbe, 0, 0, 0, 2}), null));

        // a secret-key entry whose object is not a SealedObject is refused by the input filter
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The writes lay out by hand a store with one entry, in the order the loader reads it.
        // They give three header ints, the alias via writeUTF and a long of zero, then a
        // serialized object in place of the entry's sealed key.
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0xcececece);
        out.writeInt(2);
        out.writeInt(1);
        out.writeInt(3);
        out.writeUTF("secret");
        out.writeLong(0);
        // Date is an ordinary serializable class, so InvalidClassException shows the object was
        // stopped by its class rather than by a format error.
        new ObjectOutputStream(out).writeObject(new Date());
        assertThrows(InvalidClassException.class, () -> store.load(new ByteArrayInputStream(bytes.toByteArray()), null));
    }

    @Test
    void x509FactoryInternsOneCertificatePerEncoding() throws Exception {
        X509Certificate certificate = certificate("interned");
        // intern returns a certificate equal to the one given.
        X509Certificate interned = X509Factory.intern(certificate);
        assertEquals(certificate, interned);
        // SUN parses the same DER bytes into a separate object. Interning that object must return
        // the instance already held, so equal encodings share one certificate.
        X509Certificate again = (X509Certificate) CertificateFactory.getInstance("X.509", "SUN")
                .generateCertificate(new ByteArrayInputStream(certificate.getEncoded()));
        assertSame(interned, X509Factory.intern(again));
    }
}
