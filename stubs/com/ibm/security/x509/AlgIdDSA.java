/*
 * Stand-in for the outside class com.ibm.security.x509.AlgIdDSA: the AlgorithmIdentifier of DSA with its
 * parameters p, q and g (SEQUENCE { p, q, g }), which it also gives as DSAParams. DER by java.base's sun.security.util.
 */
package com.ibm.security.x509;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.security.interfaces.DSAParams;

import sun.security.util.DerInputStream;
import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;

public class AlgIdDSA extends AlgorithmId implements DSAParams {
    static final String DSA_OID = "1.2.840.10040.4.1";

    private final BigInteger p;
    private final BigInteger q;
    private final BigInteger g;

    public AlgIdDSA(BigInteger p, BigInteger q, BigInteger g) {
        super(oid(DSA_OID), encode(p, q, g));
        this.p = p;
        this.q = q;
        this.g = g;
    }

    /** Reads the encoded parameters SEQUENCE { p, q, g }. */
    AlgIdDSA(byte[] encodedParams) throws IOException {
        super(oid(DSA_OID), encodedParams);
        DerInputStream in = new DerValue(encodedParams).data;
        p = in.getBigInteger();
        q = in.getBigInteger();
        g = in.getBigInteger();
        if (in.available() != 0) {
            throw new IOException("DSA parameters parse error, extra data");
        }
    }

    private static byte[] encode(BigInteger p, BigInteger q, BigInteger g) {
        try {
            DerOutputStream bytes = new DerOutputStream();
            bytes.putInteger(p);
            bytes.putInteger(q);
            bytes.putInteger(g);
            DerOutputStream out = new DerOutputStream();
            out.write(DerValue.tag_Sequence, bytes);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public BigInteger getP() {
        return p;
    }

    @Override
    public BigInteger getQ() {
        return q;
    }

    @Override
    public BigInteger getG() {
        return g;
    }
}
