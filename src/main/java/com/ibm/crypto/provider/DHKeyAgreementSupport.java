package com.ibm.crypto.provider;

/**
 * Marks the classes that take part in Diffie-Hellman key agreement or use its secrets.
 */
interface DHKeyAgreementSupport {
}
