/*
 * Stand-in for the outside class com.ibm.security.util.DerInputStream: reads DER values in turn.
 * It hands on to java.base's sun.security.util.DerInputStream.
 */
package com.ibm.security.util;

import java.io.IOException;
import java.math.BigInteger;

public class DerInputStream {
    private final sun.security.util.DerInputStream in;

    public DerInputStream(byte[] data) throws IOException {
        this(new sun.security.util.DerInputStream(data));
    }

    DerInputStream(sun.security.util.DerInputStream in) {
        this.in = in;
    }

    public BigInteger getInteger() throws IOException {
        return in.getBigInteger();
    }

    public byte[] getOctetString() throws IOException {
        return in.getOctetString();
    }

    public DerValue getDerValue() throws IOException {
        return new DerValue(in.getDerValue());
    }

    public DerValue[] getSequence(int startLen) throws IOException {
        sun.security.util.DerValue[] values = in.getSequence(startLen);
        DerValue[] result = new DerValue[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = new DerValue(values[i]);
        }
        return result;
    }

    public int available() {
        return in.available();
    }

    public void reset() {
        in.reset();
    }
}
