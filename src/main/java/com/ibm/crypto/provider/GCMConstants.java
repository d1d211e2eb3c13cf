package com.ibm.crypto.provider;

/**
 * Marks the Galois/Counter Mode cipher.
 */
interface GCMConstants {
}
