/*
 * Stand-in for the outside class com.ibm.security.x509.AlgorithmId: an X.509 AlgorithmIdentifier, that is an
 * object identifier and its encoded parameters. The DER is read and written with java.base's sun.security.util,
 * names come from sun.security.util.KnownOIDs and the parameters are handed on to the JDK's AlgorithmParameters.
 */
package com.ibm.security.x509;

import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.NoSuchAlgorithmException;

import sun.security.util.DerInputStream;
import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;
import sun.security.util.KnownOIDs;

public class AlgorithmId {
    private final ObjectIdentifier oid;
    private final byte[] params;

    public AlgorithmId(ObjectIdentifier oid) {
        this(oid, null);
    }

    /** An identifier with the dotted object identifier oid and the DER encoded parameters (or null). */
    public AlgorithmId(String oid, byte[] encodedParams) throws IOException {
        this(new ObjectIdentifier(oid), encodedParams);
    }

    AlgorithmId(ObjectIdentifier oid, byte[] encodedParams) {
        this.oid = oid;
        this.params = encodedParams == null ? null : encodedParams.clone();
    }

    /** The object identifier of a dotted form this package knows to be valid. */
    static ObjectIdentifier oid(String dotted) {
        try {
            return new ObjectIdentifier(dotted);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public ObjectIdentifier getOID() {
        return oid;
    }

    /** The DER encoded parameters, or null if there are none. */
    public byte[] getParameters() {
        return params == null ? null : params.clone();
    }

    /** The parameters as the JDK reads them, or null if there are none or no provider reads them. */
    public AlgorithmParameters getAlgParameters() {
        if (params == null || params[0] == DerValue.tag_Null) {
            return null;
        }
        try {
            AlgorithmParameters algParams = AlgorithmParameters.getInstance(getName());
            algParams.init(params);
            return algParams;
        } catch (NoSuchAlgorithmException | IOException e) {
            return null;
        }
    }

    /** The standard name of the algorithm, or the dotted object identifier if it has none. */
    public String getName() {
        KnownOIDs known = KnownOIDs.findMatch(oid.toString());
        return known == null ? oid.toString() : known.stdName();
    }

    /** Writes SEQUENCE { oid, parameters }, with a NULL where there are no parameters. */
    public void encode(DerOutputStream out) throws IOException {
        DerOutputStream bytes = new DerOutputStream();
        bytes.putOID(sun.security.util.ObjectIdentifier.of(oid.toString()));
        if (params == null) {
            bytes.putNull();
        } else {
            bytes.write(params);
        }
        out.write(DerValue.tag_Sequence, bytes);
    }

    /** Reads SEQUENCE { oid, parameters OPTIONAL }; DSA parameters give an AlgIdDSA. */
    public static AlgorithmId parse(DerValue value) throws IOException {
        if (value.tag != DerValue.tag_Sequence) {
            throw new IOException("algid parse error, not a sequence");
        }
        DerInputStream in = value.data;
        String dotted = in.getOID().toString();
        byte[] encodedParams = in.available() == 0 ? null : in.getDerValue().toByteArray();
        if (in.available() != 0) {
            throw new IOException("algid parse error, extra data");
        }
        if (dotted.equals(AlgIdDSA.DSA_OID) && encodedParams != null && encodedParams[0] == DerValue.tag_Sequence) {
            return new AlgIdDSA(encodedParams);
        }
        return new AlgorithmId(new ObjectIdentifier(dotted), encodedParams);
    }
}
