/*
 * Stand-in for the outside class com.ibm.security.pkcs8.PrivateKeyInfo: a private key in its PKCS #8 encoding,
 * SEQUENCE { version, AlgorithmIdentifier, OCTET STRING key, [0] attributes OPTIONAL }, and the base of the
 * private key classes, which read the key bits in parseKeyBits(). DER by java.base's sun.security.util;
 * parseKey hands on to the JDK's KeyFactory.
 */
package com.ibm.security.pkcs8;

import com.ibm.security.x509.AlgorithmId;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;

public class PrivateKeyInfo implements PrivateKey {
    private static final long serialVersionUID = 1L;

    protected AlgorithmId algid;
    protected byte[] key;
    private byte[] attributes;
    private byte[] encodedKey;

    public PrivateKeyInfo() {
    }

    public PrivateKeyInfo(byte[] encoded) throws IOException {
        decode(encoded);
    }

    /** A key of the algorithm algid with the key bits key and the contents of the [0] attributes (or null). */
    public PrivateKeyInfo(AlgorithmId algid, byte[] key, byte[] attributes) throws IOException {
        this.algid = algid;
        this.key = key.clone();
        this.attributes = attributes == null ? null : attributes.clone();
        encode();
    }

    /** Reads the key bits in key; called by decode. */
    protected void parseKeyBits() throws IOException {
    }

    /** Reads an encoded PrivateKeyInfo into algid and key, then calls parseKeyBits. */
    public void decode(byte[] encoded) throws IOException {
        DerValue value = new DerValue(encoded);
        if (value.tag != DerValue.tag_Sequence) {
            throw new IOException("invalid key format");
        }
        BigInteger version = value.data.getBigInteger();
        if (version.signum() != 0 && !version.equals(BigInteger.ONE)) {
            throw new IOException("unknown version: " + version);
        }
        algid = AlgorithmId.parse(value.data.getDerValue());
        key = value.data.getOctetString();
        encodedKey = encoded.clone();
        parseKeyBits();
    }

    /** Encodes the version 0, algid, key and attributes as the PrivateKeyInfo that getEncoded returns. */
    protected void encode() throws IOException {
        DerOutputStream bytes = new DerOutputStream();
        bytes.putInteger(0);
        algid.encode(bytes);
        bytes.putOctetString(key);
        if (attributes != null) {
            bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 0), attributes);
        }
        DerOutputStream out = new DerOutputStream();
        out.write(DerValue.tag_Sequence, bytes);
        encodedKey = out.toByteArray();
    }

    /** Reads an encoded PrivateKeyInfo into a key of the given provider's KeyFactory for its algorithm. */
    public static Key parseKey(com.ibm.security.util.DerValue encoded, String provider) throws IOException {
        PrivateKeyInfo info = new PrivateKeyInfo(encoded.toByteArray());
        try {
            return KeyFactory.getInstance(info.getAlgorithm(), provider)
                    .generatePrivate(new PKCS8EncodedKeySpec(info.encodedKey));
        } catch (GeneralSecurityException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    public AlgorithmId getAlgorithmId() {
        return algid;
    }

    public byte[] getKeyBytes() {
        return key == null ? null : key.clone();
    }

    @Override
    public String getAlgorithm() {
        return algid == null ? null : algid.getName();
    }

    @Override
    public String getFormat() {
        return "PKCS#8";
    }

    @Override
    public byte[] getEncoded() {
        return encodedKey == null ? null : encodedKey.clone();
    }
}
