/*
 * Stand-in for the outside class com.ibm.security.pkcsutil.PKCSOID: object identifiers of the PKCS standards,
 * in dotted form.
 */
package com.ibm.security.pkcsutil;

public final class PKCSOID {
    /** PKCS #12 pbeWithSHAAnd3-KeyTripleDES-CBC. */
    public static final String PBEWITHSHAAND3KEYTRIPLEDESCBC_OID = "1.2.840.113549.1.12.1.3";

    private PKCSOID() {
    }
}
