/*
 * Holds a private key entry as plain fields: alias, owner, date, protected key bytes and
 * certificate chain. The key store code sets and reads these fields directly.
 */
package com.ibm.crypto.provider;

import java.io.Serializable;
import java.security.cert.Certificate;
import java.util.Date;

/**
 * A private key entry of the RACF key store: the key, encrypted as an EncryptedPrivateKeyInfo, with its chain.
 * JceRACFKeyStore writes it to RACFOutputStream, whose filter allows only these field types.
 */
final class PrivateKeyEntryRACF implements Serializable {
    private static final long serialVersionUID = 1L;

    String alias;
    String certOwner;
    Date date;
    byte[] protectedKey;
    Certificate[] chain;
}
