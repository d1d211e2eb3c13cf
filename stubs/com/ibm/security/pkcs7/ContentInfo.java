/*
 * Stand-in for the outside class com.ibm.security.pkcs7.ContentInfo: a PKCS #7 ContentInfo,
 * SEQUENCE { contentType OID, [0] EXPLICIT content }. DER by java.base's sun.security.util; signed data is
 * handed on to SignedData.
 */
package com.ibm.security.pkcs7;

import java.io.IOException;

import sun.security.util.DerValue;

public class ContentInfo {
    static final String SIGNED_DATA_OID = "1.2.840.113549.1.7.2";

    private final Content content;

    public ContentInfo(byte[] encoding) throws IOException {
        DerValue value = new DerValue(encoding);
        if (value.tag != DerValue.tag_Sequence) {
            throw new IOException("ContentInfo is not a SEQUENCE");
        }
        String type = value.data.getOID().toString();
        // Only the SignedData content type is accepted here and any other type raises IOException
        // in this stub, while a PKCS #7 ContentInfo in general can also carry other content types,
        // such as Data and EnvelopedData.
        if (!type.equals(SIGNED_DATA_OID)) {
            throw new IOException("unsupported PKCS #7 content type " + type);
        }
        DerValue explicit = value.data.getDerValue();
        if (!explicit.isContextSpecific((byte) 0) || !explicit.isConstructed()) {
            throw new IOException("ContentInfo content is not [0] EXPLICIT");
        }
        content = new SignedData(explicit.data.getDerValue().toByteArray());
    }

    public Content getContent() {
        return content;
    }
}
