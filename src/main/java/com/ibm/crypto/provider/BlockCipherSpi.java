/*
 * Lets a caller choose a block cipher's mode and padding by name, throwing when the name is not
 * supported.
 */
package com.ibm.crypto.provider;

import java.security.NoSuchAlgorithmException;

import javax.crypto.NoSuchPaddingException;

/**
 * A block cipher whose mode and padding can be set from outside the JCA (Mars declares both public).
 */
interface BlockCipherSpi {
    void engineSetMode(String mode) throws NoSuchAlgorithmException;

    void engineSetPadding(String padding) throws NoSuchPaddingException;
}
