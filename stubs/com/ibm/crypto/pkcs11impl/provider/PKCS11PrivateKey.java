/*
 * Stand-in for the outside type com.ibm.crypto.pkcs11impl.provider.PKCS11PrivateKey: a private key held by a
 * PKCS #11 device, which the PKCS #11 provider hands in; no device is here, so nothing implements it.
 */
package com.ibm.crypto.pkcs11impl.provider;

import java.security.PrivateKey;

public interface PKCS11PrivateKey extends PrivateKey {
    /** Whether the device keeps the key's value from being read out. */
    boolean getSensitive();
}
