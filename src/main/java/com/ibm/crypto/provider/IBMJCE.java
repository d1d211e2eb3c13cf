/*
 * Builds the provider's table of services and offers a check that another class came from the
 * provider's own, possibly signed, code. The constructor only fills the table, mapping each
 * "Type.Algorithm" key to a class name string. The framework loads and instantiates those classes
 * only when a matching getInstance call selects them. isVerified compares code sources and, for a
 * signed jar, hands the jar and its first signer to isJarVerified. isJarVerified records the first
 * outcome in jarVerified and returns it on every later call.
 */
package com.ibm.crypto.provider;

import java.io.IOException;
import java.net.URL;
import java.security.CodeSource;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

/**
 * The provider: registers each service class of this package under the standard name of what it implements.
 */
public final class IBMJCE extends Provider {
    private static final long serialVersionUID = 1L;

    /** Whether the signed provider jar passed JarVerifier; null until it is checked. */
    private static Boolean jarVerified;

    public IBMJCE() {
        // This name is the one that getInstance(algorithm, provider name) and Security.getProvider
        // look up.
        super("IBMJCE", "1.0", "JCA/JCE provider (ciphers, key generators, MACs, signatures, key stores)");
        // Each key is a service type and an algorithm joined by a dot, and each value is a binary
        // class name. A misspelled class fails only when its service is requested, not here, and a
        // repeated key would replace the earlier entry.
        put("Cipher.AES", "com.ibm.crypto.provider.AESCipher");
        // Cipher.getInstance tries the full transformation before the bare algorithm, so
        // AES/GCM/NoPadding reaches this class while other AES transformations fall back to
        // AESCipher.
        put("Cipher.AES/GCM/NoPadding", "com.ibm.crypto.provider.AESGCMCipher");
        put("Cipher.AESWrap", "com.ibm.crypto.provider.AESWrapCipher");
        put("Cipher.ARCFOUR", "com.ibm.crypto.provider.ARCFOUR");
        put("Cipher.Blowfish", "com.ibm.crypto.provider.BlowfishCipher");
        put("Cipher.DCNP", "com.ibm.crypto.provider.DCNP");
        put("Cipher.DES", "com.ibm.crypto.provider.DESCipher");
        put("Cipher.DESede", "com.ibm.crypto.provider.DESedeCipher");
        put("Cipher.ElGamal", "com.ibm.crypto.provider.ELGamalCipher");
        put("Cipher.MARS", "com.ibm.crypto.provider.Mars");
        put("Cipher.PBEWithMD2AndDES", "com.ibm.crypto.provider.PBEWithMD2AndDESCipher");
        put("Cipher.PBEWithMD2AndRC2", "com.ibm.crypto.provider.PBEWithMD2AndRC2");
        put("Cipher.PBEWithMD2AndTripleDES", "com.ibm.crypto.provider.PBEWithMD2AndTripleDESCipher");
        put("Cipher.PBEWithMD5AndDES", "com.ibm.crypto.provider.PBEWithMD5AndDESCipher");
        put("Cipher.PBEWithMD5AndRC2", "com.ibm.crypto.provider.PBEWithMD5AndRC2");
        put("Cipher.PBEWithMD5AndTripleDES", "com.ibm.crypto.provider.PBEWithMD5AndTripleDESCipher");
        put("Cipher.PBEWithSHA1AndDES", "com.ibm.crypto.provider.PBEWithSHA1AndDESCipher");
        put("Cipher.PBEWithSHA1AndRC2", "com.ibm.crypto.provider.PBEWithSHA1AndRC2");
        put("Cipher.PBEWithSHA1AndTripleDES", "com.ibm.crypto.provider.PBEWithSHA1AndTripleDESCipher");
        put("Cipher.PBEWithSHAAnd128BitRC2", "com.ibm.crypto.provider.PBEWithSHAAnd128BitRC2");
        put("Cipher.PBEWithSHAAnd128BitRC4", "com.ibm.crypto.provider.PBEWithSHAAnd128BitRC4");
        put("Cipher.PBEWithSHAAnd2KeyTripleDES", "com.ibm.crypto.provider.PBEWithSHAAnd2KeyTripleDESCipher");
        put("Cipher.PBEWithSHAAnd3KeyTripleDES", "com.ibm.crypto.provider.PBEWithSHAAnd3KeyTripleDESCipher");
        put("Cipher.PBEWithSHAAnd40BitRC2", "com.ibm.crypto.provider.PBEWithSHAAnd40BitRC2");
        put("Cipher.PBEWithSHAAnd40BitRC4", "com.ibm.crypto.provider.PBEWithSHAAnd40BitRC4");
        put("Cipher.RC2", "com.ibm.crypto.provider.RC2");
        put("Cipher.RC4", "com.ibm.crypto.provider.RC4");
        put("Cipher.SEAL", "com.ibm.crypto.provider.Seal");
        put("KeyGenerator.ARCFOUR", "com.ibm.crypto.provider.ARCFOURKeyGenerator");
        put("KeyGenerator.Blowfish", "com.ibm.crypto.provider.BlowfishKeyGenerator");
        put("KeyGenerator.DES", "com.ibm.crypto.provider.DESKeyGenerator");
        put("KeyGenerator.DESede", "com.ibm.crypto.provider.DESedeKeyGenerator");
        put("KeyGenerator.HmacMD2", "com.ibm.crypto.provider.HmacMD2KeyGenerator");
        put("KeyGenerator.HmacMD5", "com.ibm.crypto.provider.HmacMD5KeyGenerator");
        put("KeyGenerator.HmacSHA1", "com.ibm.crypto.provider.HmacSHA1KeyGenerator");
        put("KeyGenerator.HmacSHA224", "com.ibm.crypto.provider.HmacSHA224KeyGenerator");
        put("KeyGenerator.HmacSHA256", "com.ibm.crypto.provider.HmacSHA256KeyGenerator");
        put("KeyGenerator.RC2", "com.ibm.crypto.provider.RC2KeyGenerator");
        put("KeyGenerator.RC4", "com.ibm.crypto.provider.RC4KeyGenerator");
        put("KeyGenerator.SEAL", "com.ibm.crypto.provider.SealKeyGenerator");
        // The $ is the binary-name separator for a nested class, which class loading by name needs
        // in place of a dot.
        put("KeyGenerator.Tls12Prf", "com.ibm.crypto.provider.TlsPrfKeyGenerator$V12");
        put("KeyGenerator.TlsMasterSecret", "com.ibm.crypto.provider.TlsMasterSecretGenerator");
        put("KeyGenerator.TlsPrf", "com.ibm.crypto.provider.TlsPrfKeyGenerator$V10");
        put("KeyGenerator.TlsRsaPremasterSecret", "com.ibm.crypto.provider.TlsRsaPremasterSecretGenerator");
        put("Mac.HmacMD2", "com.ibm.crypto.provider.HmacMD2");
        put("Mac.HmacSHA1", "com.ibm.crypto.provider.HmacSHA1");
        put("Mac.HmacSHA224", "com.ibm.crypto.provider.HmacSHA224");
        put("Mac.HmacSHA256", "com.ibm.crypto.provider.HmacSHA256");
        put("Mac.HmacSHA384", "com.ibm.crypto.provider.HmacSHA384");
        put("SecretKeyFactory.DES", "com.ibm.crypto.provider.DESKeyFactory");
        put("SecretKeyFactory.DESede", "com.ibm.crypto.provider.DESedeKeyFactory");
        put("SecretKeyFactory.PKCS5DerivedKey", "com.ibm.crypto.provider.PKCS5DerivedKeyFactory");
        put("SecretKeyFactory.PKCS5Key", "com.ibm.crypto.provider.PKCS5KeyFactory");
        put("SecretKeyFactory.RC2", "com.ibm.crypto.provider.RC2SecretKeyFactory");
        // Each name serves both as the algorithm and as the name of a nested class of
        // PBEKeyFactory, so a name added here needs a nested class of exactly that name.
        for (String pbe : new String[] {"PBEWithMD2AndDES", "PBEWithMD5AndDES", "PBEWithSHA1AndDES",
                "PBEWithMD2AndRC2", "PBEWithMD5AndRC2", "PBEWithSHA1AndRC2", "PBEWithMD2AndTripleDES",
                "PBEWithMD5AndTripleDES", "PBEWithSHA1AndTripleDES", "PBEWithSHAAnd128BitRC2", "PBEWithSHAAnd40BitRC2",
                "PBEWithSHAAnd128BitRC4", "PBEWithSHAAnd40BitRC4", "PBEWithSHAAnd2KeyTripleDES",
                "PBEWithSHAAnd3KeyTripleDES"}) {
            put("SecretKeyFactory." + pbe, "com.ibm.crypto.provider.PBEKeyFactory$" + pbe);
        }
        put("KeyAgreement.DH", "com.ibm.crypto.provider.DHKeyAgreement");
        put("KeyAgreement.ECDH", "com.ibm.crypto.provider.ECDHKeyAgreement");
        put("KeyFactory.DH", "com.ibm.crypto.provider.DHKeyFactory");
        put("KeyFactory.DSA", "com.ibm.crypto.provider.DSAKeyFactory");
        put("KeyFactory.EC", "com.ibm.crypto.provider.ECKeyFactory");
        put("KeyPairGenerator.DSA", "com.ibm.crypto.provider.DSAKeyPairGenerator");
        put("Signature.RawDSA", "com.ibm.crypto.provider.DatawithDSA");
        put("Signature.SHA1withDSA", "com.ibm.crypto.provider.SHA1withDSA");
        put("Signature.SHA1withECDSA", "com.ibm.crypto.provider.SHA1withECDSA");
        put("Signature.SHA3withECDSA", "com.ibm.crypto.provider.SHA3withECDSA");
        put("Signature.SHA5withECDSA", "com.ibm.crypto.provider.SHA5withECDSA");
        put("AlgorithmParameters.Blowfish", "com.ibm.crypto.provider.BlowfishParameters");
        put("AlgorithmParameters.DES", "com.ibm.crypto.provider.DESParameters");
        put("AlgorithmParameters.DESede", "com.ibm.crypto.provider.DESedeParameters");
        put("AlgorithmParameters.DSA", "com.ibm.crypto.provider.DSAParameters");
        put("AlgorithmParameters.PBE", "com.ibm.crypto.provider.PBEParameters");
        put("AlgorithmParameterGenerator.DSA", "com.ibm.crypto.provider.DSAParameterGenerator");
        put("SecureRandom.HASHDRBG", "com.ibm.crypto.provider.HASHDRBG");
        put("KeyStore.JCEKS", "com.ibm.crypto.provider.JceKeyStore");
        put("KeyStore.JCERACFKS", "com.ibm.crypto.provider.JceRACFKeyStore");
        put("KeyStore.PKCS12", "com.ibm.crypto.provider.PKCS12KeyStore");
        put("KeyStore.PKCS12S", "com.ibm.crypto.provider.PKCS12KeyStoreS");
        put("KeyStore.PKCS12V2", "com.ibm.crypto.provider.PKCS12KeyStoreV2");
        // The key splits at its first dot only, so this registers the algorithm X.509 under the
        // CertificateFactory type.
        put("CertificateFactory.X.509", "com.ibm.crypto.provider.X509Factory");
    }

    /**
     * The provider's self-check: true when c was loaded from the provider's own code source and, where
     * that code source is a signed jar, every entry of the jar is signed by the signer of this class.
     */
    static boolean isVerified(Class<?> c) {
        // Classes with no code source, such as those of the bootstrap loader, fail the check
        // below.
        CodeSource own = IBMJCE.class.getProtectionDomain().getCodeSource();
        CodeSource source = c.getProtectionDomain().getCodeSource();
        // A class loaded from any location other than this provider's fails, whatever its signers.
        if (own == null || source == null || !own.getLocation().equals(source.getLocation())) {
            return false;
        }
        // An unsigned provider needs only the location match, while a signed one also needs the
        // jar check.
        Certificate[] signers = own.getCertificates();
        // Only the first certificate is passed on as the signer.
        return signers == null || signers.length == 0
                || isJarVerified(own.getLocation(), (X509Certificate) signers[0]);
    }

    /**
     * Synchronized so that concurrent first calls run the jar check once and all see one result.
     */
    private static synchronized boolean isJarVerified(URL jar, X509Certificate signer) {
        // Once a result is recorded, the jar and signer arguments are no longer used.
        if (jarVerified == null) {
            try {
                new JarVerifier(jar).verify(signer);
                jarVerified = Boolean.TRUE;
            } catch (IOException | SecurityException e) {
                jarVerified = Boolean.FALSE;
            }
        }
        // Unboxes the cached Boolean, which every path reaching this line has set.
        return jarVerified;
    }
}
