/*
 * Stand-in for the outside class com.ibm.security.pkcs7.SignedData: the certificates and CRLs of a PKCS #7
 * SignedData. The SignedData is wrapped in a ContentInfo and read by the JDK's CertificateFactory of the
 * provider "SUN" (named, so that a CertificateFactory of this provider is never asked).
 */
package com.ibm.security.pkcs7;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;

import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;
import sun.security.util.ObjectIdentifier;

public class SignedData implements Content {
    private final X509Certificate[] certificates;
    private final X509CRL[] crls;

    public SignedData(byte[] encoding) throws IOException {
        DerOutputStream contentInfo = new DerOutputStream();
        contentInfo.putOID(ObjectIdentifier.of(ContentInfo.SIGNED_DATA_OID));
        contentInfo.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 0), encoding);
        DerOutputStream out = new DerOutputStream();
        out.write(DerValue.tag_Sequence, contentInfo);
        byte[] bundle = out.toByteArray();
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509", "SUN");
            certificates = factory.generateCertificates(new ByteArrayInputStream(bundle))
                    .toArray(new X509Certificate[0]);
            crls = factory.generateCRLs(new ByteArrayInputStream(bundle)).toArray(new X509CRL[0]);
        } catch (GeneralSecurityException e) {
            throw new IOException("not a PKCS #7 SignedData: " + e.getMessage(), e);
        }
    }

    public X509Certificate[] getCertificates() {
        return certificates.clone();
    }

    public X509CRL[] getCRLs() {
        return crls.clone();
    }
}
