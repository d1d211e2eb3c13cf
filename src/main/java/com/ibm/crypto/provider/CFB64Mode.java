package com.ibm.crypto.provider;

/**
 * The stream-like mode of the block ciphers, which run both directions through its encrypt, refuse
 * padding with it and allow any length: a key stream from a counter, as in CTREngine.
 */
final class CFB64Mode extends CTREngine {
}
