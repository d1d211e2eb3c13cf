/*
 * Stand-in for the outside class com.ibm.security.util.DerOutputStream: writes DER values.
 * It is java.base's sun.security.util.DerOutputStream, taking this package's DerValue where one is asked for.
 */
package com.ibm.security.util;

import java.io.IOException;

public class DerOutputStream extends sun.security.util.DerOutputStream {
    public DerOutputStream() {
    }

    public DerOutputStream(int size) {
        super(size);
    }

    public void putSequence(DerValue[] values) throws IOException {
        sun.security.util.DerValue[] inner = new sun.security.util.DerValue[values.length];
        for (int i = 0; i < values.length; i++) {
            inner[i] = values[i].value;
        }
        putSequence(inner);
    }
}
