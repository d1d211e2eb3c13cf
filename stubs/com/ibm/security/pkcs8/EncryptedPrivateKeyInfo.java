/*
 * Stand-in for the outside class com.ibm.security.pkcs8.EncryptedPrivateKeyInfo: a PKCS #8 encrypted private key,
 * SEQUENCE { AlgorithmIdentifier, OCTET STRING encryptedData }. DER by java.base's sun.security.util; decrypt
 * hands on to the JDK's javax.crypto.EncryptedPrivateKeyInfo with a password-based key of the JDK's providers.
 */
package com.ibm.security.pkcs8;

import com.ibm.security.x509.AlgorithmId;

import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;

public class EncryptedPrivateKeyInfo {
    private final AlgorithmId algid;
    private final byte[] encryptedData;

    public EncryptedPrivateKeyInfo(byte[] encoded) throws IOException {
        DerValue value = new DerValue(encoded);
        if (value.tag != DerValue.tag_Sequence) {
            throw new IOException("invalid EncryptedPrivateKeyInfo format");
        }
        algid = AlgorithmId.parse(value.data.getDerValue());
        encryptedData = value.data.getOctetString();
        if (value.data.available() != 0) {
            throw new IOException("excess EncryptedPrivateKeyInfo data");
        }
    }

    public EncryptedPrivateKeyInfo(AlgorithmId algid, byte[] encryptedData) {
        this.algid = algid;
        this.encryptedData = encryptedData.clone();
    }

    public AlgorithmId getAlgorithmId() {
        return algid;
    }

    public byte[] getEncryptedData() {
        return encryptedData.clone();
    }

    public byte[] encode() throws IOException {
        DerOutputStream out = new DerOutputStream();
        encode(out);
        return out.toByteArray();
    }

    public void encode(DerOutputStream out) throws IOException {
        DerOutputStream bytes = new DerOutputStream();
        algid.encode(bytes);
        bytes.putOctetString(encryptedData);
        out.write(DerValue.tag_Sequence, bytes);
    }

    /** The PKCS #8 PrivateKeyInfo encoding, decrypted with the password-based algorithm of algid. */
    public byte[] decrypt(char[] password) throws IOException, GeneralSecurityException {
        javax.crypto.EncryptedPrivateKeyInfo info = new javax.crypto.EncryptedPrivateKeyInfo(encode());
        SecretKey pbeKey = SecretKeyFactory.getInstance(info.getAlgName()).generateSecret(new PBEKeySpec(password));
        return info.getKeySpec(pbeKey).getEncoded();
    }
}
