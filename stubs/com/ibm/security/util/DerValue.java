/*
 * Stand-in for the outside class com.ibm.security.util.DerValue: one DER value (tag and contents).
 * It hands on to java.base's sun.security.util.DerValue.
 */
package com.ibm.security.util;

import java.io.IOException;
import java.math.BigInteger;

public class DerValue {
    public static final byte tag_Integer = sun.security.util.DerValue.tag_Integer;
    public static final byte tag_Sequence = sun.security.util.DerValue.tag_Sequence;

    final sun.security.util.DerValue value;
    private final DerInputStream data;

    public DerValue(byte[] encoding) throws IOException {
        this(new sun.security.util.DerValue(encoding));
    }

    public DerValue(byte tag, byte[] contents) {
        this(new sun.security.util.DerValue(tag, contents));
    }

    DerValue(sun.security.util.DerValue value) {
        this.value = value;
        this.data = new DerInputStream(value.data);
    }

    public byte getTag() {
        return value.getTag();
    }

    /** The contents as a stream; the same stream on every call. */
    public DerInputStream getData() {
        return data;
    }

    public BigInteger getInteger() throws IOException {
        return value.getBigInteger();
    }

    public ObjectIdentifier getOID() throws IOException {
        return new ObjectIdentifier(value.getOID());
    }

    public String getPrintableString() throws IOException {
        return value.getPrintableString();
    }

    public DerInputStream toDerInputStream() throws IOException {
        return new DerInputStream(value.toDerInputStream());
    }

    public byte[] toByteArray() throws IOException {
        return value.toByteArray();
    }
}
