package com.ibm.crypto.provider;

/**
 * Marks the Hash_DRBG random number generators (NIST SP 800-90A).
 */
interface IHashDrbg {
}
