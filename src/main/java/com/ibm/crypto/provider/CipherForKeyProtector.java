/*
 * Wraps one of this provider's CipherSpi engines in a Cipher directly, substituting a new IBMJCE
 * instance when no provider is passed.
 */
package com.ibm.crypto.provider;

import java.security.Provider;

import javax.crypto.Cipher;
import javax.crypto.CipherSpi;

/**
 * A Cipher around a cipher engine of this provider, made directly for the key protector (not looked up by name).
 * The JDK refuses to make such a Cipher for a null provider, so this provider stands in where none is given.
 */
final class CipherForKeyProtector extends Cipher {
    CipherForKeyProtector(CipherSpi cipherSpi, Provider provider, String transformation) {
        super(cipherSpi, provider == null ? new IBMJCE() : provider, transformation);
    }
}
