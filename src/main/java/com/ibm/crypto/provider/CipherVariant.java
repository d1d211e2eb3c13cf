package com.ibm.crypto.provider;

/**
 * Marks the DES-family ciphers (DES and triple DES).
 */
interface CipherVariant {
}
