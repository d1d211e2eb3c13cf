/*
 * Stand-in for the outside class com.ibm.security.x509.AlgIdRSA: the AlgorithmIdentifier of RSA
 * (rsaEncryption, 1.2.840.113549.1.1.1, with NULL parameters).
 */
package com.ibm.security.x509;

public class AlgIdRSA extends AlgorithmId {
    public AlgIdRSA() {
        super(oid("1.2.840.113549.1.1.1"), new byte[] {5, 0});
    }
}
