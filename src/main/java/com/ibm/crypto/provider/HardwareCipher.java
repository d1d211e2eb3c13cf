package com.ibm.crypto.provider;

/**
 * Marks the ciphers that have a form for cryptographic hardware.
 */
interface HardwareCipher {
}
