/*
 * Holds one trusted certificate with its alias, owner and date as plain fields, which the key
 * store code reads and writes directly.
 */
package com.ibm.crypto.provider;

import java.io.Serializable;
import java.security.cert.Certificate;
import java.util.Date;

/**
 * A trusted certificate entry of the RACF key store. JceRACFKeyStore writes it to RACFOutputStream, whose filter
 * allows only these field types.
 */
final class TrustedCertEntryRACF implements Serializable {
    private static final long serialVersionUID = 1L;

    String alias;
    String certOwner;
    Date date;
    Certificate cert;
}
