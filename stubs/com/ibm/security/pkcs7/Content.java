/*
 * Stand-in for the outside type com.ibm.security.pkcs7.Content: the content that a PKCS #7 ContentInfo carries.
 */
package com.ibm.security.pkcs7;

public interface Content {
}
