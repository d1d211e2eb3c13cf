/*
 * Stand-in for the outside class com.ibm.security.util.ObjectIdentifier: an ASN.1 object identifier.
 * It hands on to java.base's sun.security.util.ObjectIdentifier.
 */
package com.ibm.security.util;

import java.io.IOException;

public final class ObjectIdentifier {
    private final sun.security.util.ObjectIdentifier oid;

    public ObjectIdentifier(String dotted) throws IOException {
        this(sun.security.util.ObjectIdentifier.of(dotted));
    }

    ObjectIdentifier(sun.security.util.ObjectIdentifier oid) {
        this.oid = oid;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ObjectIdentifier && oid.equals(((ObjectIdentifier) other).oid);
    }

    @Override
    public int hashCode() {
        return oid.hashCode();
    }

    /** The dotted form, such as 1.2.840.113549.1.1.1. */
    @Override
    public String toString() {
        return oid.toString();
    }
}
