/*
 * Stand-in for the outside class com.ibm.security.x509.X509Key: a public key in its X.509 SubjectPublicKeyInfo
 * encoding, SEQUENCE { AlgorithmIdentifier, BIT STRING key }, and the base of the public key classes, which read
 * the key bits in parseKeyBits(). DER by java.base's sun.security.util.
 */
package com.ibm.security.x509;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.PublicKey;

import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;

public class X509Key implements PublicKey {
    private static final long serialVersionUID = 1L;

    protected AlgorithmId algid;
    protected byte[] key;
    private byte[] encodedKey;

    public X509Key() {
    }

    /** Reads the key bits in key; called by decode. */
    protected void parseKeyBits() throws InvalidKeyException {
    }

    /** Reads an encoded SubjectPublicKeyInfo into algid and key, then calls parseKeyBits. */
    public void decode(byte[] encoded) throws InvalidKeyException {
        try {
            DerValue value = new DerValue(encoded);
            if (value.tag != DerValue.tag_Sequence) {
                throw new InvalidKeyException("invalid key format");
            }
            algid = AlgorithmId.parse(value.data.getDerValue());
            key = value.data.getBitString();
            if (value.data.available() != 0) {
                throw new InvalidKeyException("excess key data");
            }
        } catch (IOException e) {
            throw new InvalidKeyException("IOException: " + e.getMessage());
        }
        encodedKey = encoded.clone();
        parseKeyBits();
    }

    /** Encodes algid and key as the SubjectPublicKeyInfo that getEncoded returns. */
    protected void encode() throws IOException {
        DerOutputStream bytes = new DerOutputStream();
        algid.encode(bytes);
        bytes.putBitString(key);
        DerOutputStream out = new DerOutputStream();
        out.write(DerValue.tag_Sequence, bytes);
        encodedKey = out.toByteArray();
    }

    @Override
    public String getAlgorithm() {
        return algid == null ? null : algid.getName();
    }

    @Override
    public String getFormat() {
        return "X.509";
    }

    @Override
    public byte[] getEncoded() {
        // Until decode or encode has run, this stub returns null, unlike java.base's
        // sun.security.x509.X509Key, which builds the encoding from algid and key when it is first
        // asked for.
        return encodedKey == null ? null : encodedKey.clone();
    }
}
