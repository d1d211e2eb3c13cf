/*
 * Tests the provider's checks on its own code: IBMJCE.isVerified and JarVerifier. The jar tests
 * write a small jar to JUnit's temporary directory with writeJar and sign it through
 * jdk.security.jarsigner with a key that keyStore makes. They then check that JarVerifier accepts
 * the jar only for the signing certificate. keyStore runs keytool once per alias and reloads the
 * file on later calls, so certificate("a") returns the signing key's own certificate.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarException;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipFile;

import jdk.security.jarsigner.JarSigner;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SelfCheckTest {
    @TempDir
    Path dir;

    @Test
    void isVerifiedAcceptsOnlyTheProvidersOwnClasses() {
        // Both ARCFOUR in this package and com.ibm.misc.Debug in another package count as the
        // provider's classes.
        assertTrue(IBMJCE.isVerified(ARCFOUR.class));
        assertTrue(IBMJCE.isVerified(com.ibm.misc.Debug.class));
        // The test class itself and a JDK class are both refused.
        assertFalse(IBMJCE.isVerified(SelfCheckTest.class));
        assertFalse(IBMJCE.isVerified(String.class));
    }

    @Test
    void jarVerifierRefusesAJarWithoutManifest() throws Exception {
        // A null manifest makes writeJar omit the manifest entry altogether.
        Path jar = writeJar(null);
        assertThrows(JarException.class, () -> new JarVerifier(jar.toUri().toURL()).verify(certificate("a")));
    }

    @Test
    void jarVerifierAcceptsOnlyTheGivenSigner() throws Exception {
        Path signed = dir.resolve("signed.jar");
        KeyStore keys = keyStore("a");
        // The jar to sign carries an empty manifest and is opened as a ZipFile. JarSigner reads it
        // from there and writes the signed copy to out.
        try (ZipFile unsigned = new ZipFile(writeJar(new Manifest()).toFile());
             OutputStream out = new FileOutputStream(signed.toFile())) {
            // The key password is "secret", the same -storepass that keytool was given.
            new JarSigner.Builder((PrivateKey) keys.getKey("a", "secret".toCharArray()),
                    CertificateFactory.getInstance("X.509").generateCertPath(List.of(keys.getCertificateChain("a"))))
                    .build().sign(unsigned, out);
        }
        X509Certificate signer = (X509Certificate) keys.getCertificate("a");
        assertDoesNotThrow(() -> new JarVerifier(signed.toUri().toURL()).verify(signer));
        // Alias "b" gets its own key store and key pair, so a jar signed by "a" must be refused
        // for b's certificate.
        assertThrows(JarException.class, () -> new JarVerifier(signed.toUri().toURL()).verify(certificate("b")));
    }

    private Path writeJar(Manifest manifest) throws Exception {
        // createTempFile gives each call a new name, so several jars can sit in one directory.
        Path jar = Files.createTempFile(dir, "entries", ".jar");
        try (JarOutputStream out = manifest == null ? new JarOutputStream(Files.newOutputStream(jar))
                : new JarOutputStream(Files.newOutputStream(jar), manifest)) {
            out.putNextEntry(new JarEntry("com/example/Entry.class"));
            out.write(new byte[] {1, 2, 3});
        }
        return jar;
    }

    private X509Certificate certificate(String alias) throws Exception {
        return (X509Certificate) keyStore(alias).getCertificate(alias);
    }

    /** A key store holding one self-signed key pair, made by the JDK's keytool. */
    private KeyStore keyStore(String alias) throws Exception {
        Path file = dir.resolve(alias + ".p12");
        // An existing store is reused, which keeps the key for an alias the same within a test.
        if (!Files.exists(file)) {
            // keytool makes a self-signed EC key pair named CN=alias. Its merged output is
            // discarded so that the child process cannot block on a pipe nobody reads.
            Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", alias, "-keyalg", "EC", "-dname", "CN=" + alias, "-storetype", "PKCS12",
                    "-keystore", file.toString(), "-storepass", "secret").redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            // A failed keytool run stops the test here, before it tries to load a missing or
            // partial file.
            assertTrue(keytool.waitFor() == 0);
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(file.toFile())) {
            store.load(in, "secret".toCharArray());
        }
        return store;
    }
}
