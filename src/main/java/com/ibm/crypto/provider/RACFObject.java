/*
 * Holds one key ring record in read-only form, since the class has no setters. The getters return
 * the stored arrays themselves, so a change to an array from getCert or getKey is seen by every
 * later caller.
 */
package com.ibm.crypto.provider;

/**
 * One record of a RACF key ring as the native RACF code puts it into RACF's table: the certificate, its usage
 * (RACF_CERTAUTH, RACF_PERSONAL), its owner and, for a personal certificate, the key (PKCS #8), its length and type.
 */
final class RACFObject {
    private byte[] cert;
    private int usage;
    private int keyLength;
    private int keyType;
    private String certOwner;
    private byte[] key;

    byte[] getCert() {
        return cert;
    }

    int getUsage() {
        return usage;
    }

    int getKeyLength() {
        return keyLength;
    }

    int getKeyType() {
        return keyType;
    }

    String getCertOwner() {
        return certOwner;
    }

    byte[] getKey() {
        return key;
    }
}
