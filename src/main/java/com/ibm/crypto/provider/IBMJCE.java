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
        super("IBMJCE", "1.0", "JCA/JCE provider (ciphers, key generators, MACs, signatures, key stores)");
        put("AlgorithmParameterGenerator.DSA", "com.ibm.crypto.provider.DSAParameterGenerator");
        put("AlgorithmParameters.DSA", "com.ibm.crypto.provider.DSAParameters");
        put("Cipher.AES", "com.ibm.crypto.provider.AESCipher");
        put("Cipher.AES/GCM/NoPadding", "com.ibm.crypto.provider.AESGCMCipher");
        put("Cipher.AESWrap", "com.ibm.crypto.provider.AESWrapCipher");
        put("Cipher.ARCFOUR", "com.ibm.crypto.provider.ARCFOUR");
        put("Cipher.Blowfish", "com.ibm.crypto.provider.BlowfishCipher");
        put("Cipher.DCNP", "com.ibm.crypto.provider.DCNP");
        put("Cipher.DES", "com.ibm.crypto.provider.DESCipher");
        put("Cipher.DESede", "com.ibm.crypto.provider.DESedeCipher");
        put("Cipher.MARS", "com.ibm.crypto.provider.Mars");
        put("Cipher.RC2", "com.ibm.crypto.provider.RC2");
        put("Cipher.RC4", "com.ibm.crypto.provider.RC4");
        put("Cipher.SEAL", "com.ibm.crypto.provider.Seal");
        put("KeyGenerator.ARCFOUR", "com.ibm.crypto.provider.ARCFOURKeyGenerator");
        put("KeyGenerator.Blowfish", "com.ibm.crypto.provider.BlowfishKeyGenerator");
        put("KeyGenerator.DES", "com.ibm.crypto.provider.DESKeyGenerator");
        put("KeyGenerator.DESede", "com.ibm.crypto.provider.DESedeKeyGenerator");
        put("KeyGenerator.RC4", "com.ibm.crypto.provider.RC4KeyGenerator");
        put("SecretKeyFactory.DES", "com.ibm.crypto.provider.DESKeyFactory");
        put("SecretKeyFactory.DESede", "com.ibm.crypto.provider.DESedeKeyFactory");
        put("AlgorithmParameters.Blowfish", "com.ibm.crypto.provider.BlowfishParameters");
        put("AlgorithmParameters.DES", "com.ibm.crypto.provider.DESParameters");
        put("AlgorithmParameters.DESede", "com.ibm.crypto.provider.DESedeParameters");
        put("KeyGenerator.RC2", "com.ibm.crypto.provider.RC2KeyGenerator");
        put("KeyGenerator.SEAL", "com.ibm.crypto.provider.SealKeyGenerator");
        put("SecretKeyFactory.RC2", "com.ibm.crypto.provider.RC2SecretKeyFactory");
        put("KeyFactory.DSA", "com.ibm.crypto.provider.DSAKeyFactory");
        put("KeyPairGenerator.DSA", "com.ibm.crypto.provider.DSAKeyPairGenerator");
        put("Signature.RawDSA", "com.ibm.crypto.provider.DatawithDSA");
        put("Signature.SHA1withDSA", "com.ibm.crypto.provider.SHA1withDSA");
    }

    /**
     * The provider's self-check: true when c was loaded from the provider's own code source and, where
     * that code source is a signed jar, every entry of the jar is signed by the signer of this class.
     */
    static boolean isVerified(Class<?> c) {
        CodeSource own = IBMJCE.class.getProtectionDomain().getCodeSource();
        CodeSource source = c.getProtectionDomain().getCodeSource();
        if (own == null || source == null || !own.getLocation().equals(source.getLocation())) {
            return false;
        }
        Certificate[] signers = own.getCertificates();
        return signers == null || signers.length == 0
                || isJarVerified(own.getLocation(), (X509Certificate) signers[0]);
    }

    private static synchronized boolean isJarVerified(URL jar, X509Certificate signer) {
        if (jarVerified == null) {
            try {
                new JarVerifier(jar).verify(signer);
                jarVerified = Boolean.TRUE;
            } catch (IOException | SecurityException e) {
                jarVerified = Boolean.FALSE;
            }
        }
        return jarVerified;
    }
}
