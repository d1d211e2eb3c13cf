/*
 * Stand-in for the outside class com.ibm.misc.BASE64Decoder: decodes Base64 text, line breaks allowed.
 * It hands on to java.util.Base64.
 */
package com.ibm.misc;

import java.io.IOException;
import java.util.Base64;

public class BASE64Decoder {
    public byte[] decodeBuffer(String text) throws IOException {
        try {
            return Base64.getMimeDecoder().decode(text);
        } catch (IllegalArgumentException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
