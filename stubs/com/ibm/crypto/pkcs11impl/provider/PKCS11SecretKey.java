/*
 * Stand-in for the outside type com.ibm.crypto.pkcs11impl.provider.PKCS11SecretKey: a secret key held by a
 * PKCS #11 device, which the PKCS #11 provider hands in; no device is here, so nothing implements it.
 */
package com.ibm.crypto.pkcs11impl.provider;

import javax.crypto.SecretKey;

public interface PKCS11SecretKey extends SecretKey {
    /** Whether the device keeps the key's value from being read out. */
    boolean getSensitive();
}
