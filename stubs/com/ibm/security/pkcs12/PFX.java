/*
 * Stand-in for the outside class com.ibm.security.pkcs12.PFX: a PKCS #12 PFX, its bags of keys and certificates
 * with their friendly names and local key ids, its encryption and MAC. It hands on to Bouncy Castle's PKCS #12
 * classes (PKCS12PfxPdu, PKCS12PfxPduBuilder, PKCS12SafeBag) with the Bouncy Castle provider; algorithm names
 * are looked up in java.base's sun.security.util.KnownOIDs, certificates are read by the JDK's provider "SUN".
 */
package com.ibm.security.pkcs12;

import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;
import com.ibm.security.pkcs8.PrivateKeyInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.DERBMPString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.CertBag;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.SafeBag;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.InputDecryptorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.bc.BcDefaultDigestProvider;
import org.bouncycastle.pkcs.PKCS12PfxPdu;
import org.bouncycastle.pkcs.PKCS12PfxPduBuilder;
import org.bouncycastle.pkcs.PKCS12SafeBag;
import org.bouncycastle.pkcs.PKCS12SafeBagFactory;
import org.bouncycastle.pkcs.PKCSException;
import org.bouncycastle.pkcs.bc.BcPKCS12MacCalculatorBuilder;
import org.bouncycastle.pkcs.bc.BcPKCS12MacCalculatorBuilderProvider;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEInputDecryptorProviderBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEOutputEncryptorBuilder;

import sun.security.util.KnownOIDs;

public class PFX {
    private static final Provider BC = new BouncyCastleProvider();
    private static final ASN1ObjectIdentifier CERT = PKCSObjectIdentifiers.certBag;
    private static final ASN1ObjectIdentifier KEY = PKCSObjectIdentifiers.keyBag;
    private static final ASN1ObjectIdentifier SHROUDED_KEY = PKCSObjectIdentifiers.pkcs8ShroudedKeyBag;

    /** The bags added since this PFX was made, written by protect. */
    private final List<SafeBag> added = new ArrayList<>();
    /** The encoded PFX: the one read, or the one protect made. */
    private PKCS12PfxPdu pdu;

    public PFX() {
    }

    public PFX(byte[] encoding) throws IOException {
        try {
            pdu = new PKCS12PfxPdu(encoding);
        } catch (RuntimeException e) {
            throw new IOException("not a PKCS #12 PFX: " + e.getMessage(), e);
        }
    }

    public void addShroudedKey(EncryptedPrivateKeyInfo key, String friendlyName, byte[] localKeyId)
            throws IOException {
        add(SHROUDED_KEY, org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo.getInstance(key.encode()),
                friendlyName, localKeyId);
    }

    public void addPrivateKey(PrivateKey key, String friendlyName, byte[] localKeyId) {
        add(KEY, org.bouncycastle.asn1.pkcs.PrivateKeyInfo.getInstance(key.getEncoded()), friendlyName, localKeyId);
    }

    public void addCertificate(Certificate certificate, String friendlyName, byte[] localKeyId)
            throws CertificateException {
        add(CERT, new CertBag(PKCSObjectIdentifiers.x509Certificate, new DEROctetString(certificate.getEncoded())),
                friendlyName, localKeyId);
    }

    private void add(ASN1ObjectIdentifier type, ASN1Encodable value, String friendlyName, byte[] localKeyId) {
        ASN1EncodableVector attributes = new ASN1EncodableVector();
        if (friendlyName != null) {
            attributes.add(new Attribute(PKCS12SafeBag.friendlyNameAttribute,
                    new DERSet(new DERBMPString(friendlyName))));
        }
        if (localKeyId != null) {
            attributes.add(new Attribute(PKCS12SafeBag.localKeyIdAttribute, new DERSet(new DEROctetString(localKeyId))));
        }
        added.add(new SafeBag(type, value, attributes.size() == 0 ? null : new DERSet(attributes)));
    }

    /**
     * Makes the PFX of the added bags: the shrouded keys as they are, the other bags encrypted with the
     * password-based algorithm named (a name or dotted object identifier that the JDK knows), and a SHA-1 MAC
     * under the password.
     */
    public void protect(String algorithm, char[] password) throws IOException, GeneralSecurityException {
        KnownOIDs known = KnownOIDs.findMatch(algorithm);
        if (known == null) {
            throw new NoSuchAlgorithmException("unknown algorithm: " + algorithm);
        }
        try {
            PKCS12PfxPduBuilder builder = new PKCS12PfxPduBuilder();
            List<PKCS12SafeBag> encrypted = new ArrayList<>();
            for (SafeBag bag : added) {
                if (bag.getBagId().equals(SHROUDED_KEY)) {
                    builder.addData(new PKCS12SafeBag(bag));
                } else {
                    encrypted.add(new PKCS12SafeBag(bag));
                }
            }
            if (!encrypted.isEmpty()) {
                builder.addEncryptedData(new JcePKCSPBEOutputEncryptorBuilder(new ASN1ObjectIdentifier(known.value()))
                        .setProvider(BC).build(password), encrypted.toArray(new PKCS12SafeBag[0]));
            }
            pdu = builder.build(new BcPKCS12MacCalculatorBuilder(), password);
        } catch (OperatorCreationException | PKCSException e) {
            throw new GeneralSecurityException(e.getMessage(), e);
        }
    }

    /** Writes the DER encoding of the PFX that protect made or that was read. */
    public void encode(OutputStream out) throws IOException {
        if (pdu == null) {
            throw new IOException("the PFX is not protected yet");
        }
        out.write(pdu.getEncoded(ASN1Encoding.DER));
    }

    /** Whether the PFX has a MAC and the password verifies it. */
    public boolean verifyMac(char[] password) throws IOException {
        try {
            return pdu.hasMac()
                    && pdu.isMacValid(new BcPKCS12MacCalculatorBuilderProvider(BcDefaultDigestProvider.INSTANCE), password);
        } catch (PKCSException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /** The friendly names of the bags, each once. */
    public String[] getFriendlyNames(char[] password) throws IOException {
        Set<String> names = new LinkedHashSet<>();
        for (PKCS12SafeBag bag : bags(password)) {
            if (friendlyName(bag) != null) {
                names.add(friendlyName(bag));
            }
        }
        return names.toArray(new String[0]);
    }

    public Certificate[] getCertificates(char[] password) throws IOException {
        return (Certificate[]) values(password, CERT, bag -> true, new Certificate[0]);
    }

    public PrivateKeyInfo[] getPrivateKeys(char[] password) throws IOException {
        return (PrivateKeyInfo[]) values(password, KEY, bag -> true, new PrivateKeyInfo[0]);
    }

    public EncryptedPrivateKeyInfo[] getShroudedKeys(char[] password) throws IOException {
        return (EncryptedPrivateKeyInfo[]) values(password, SHROUDED_KEY, bag -> true, new EncryptedPrivateKeyInfo[0]);
    }

    public Certificate[] getCertificatesByFriendlyName(char[] password, String name) throws IOException {
        return (Certificate[]) values(password, CERT, bag -> name.equals(friendlyName(bag)), new Certificate[0]);
    }

    public PrivateKeyInfo[] getPrivateKeysByFriendlyName(char[] password, String name) throws IOException {
        return (PrivateKeyInfo[]) values(password, KEY, bag -> name.equals(friendlyName(bag)), new PrivateKeyInfo[0]);
    }

    public EncryptedPrivateKeyInfo[] getShroudedKeysByFriendlyName(char[] password, String name) throws IOException {
        return (EncryptedPrivateKeyInfo[]) values(password, SHROUDED_KEY, bag -> name.equals(friendlyName(bag)),
                new EncryptedPrivateKeyInfo[0]);
    }

    public Certificate[] getCertificatesByLocalKeyId(char[] password, byte[] localKeyId) throws IOException {
        return (Certificate[]) values(password, CERT, bag -> Arrays.equals(localKeyId, localKeyId(bag)),
                new Certificate[0]);
    }

    public byte[] getLocalKeyIdOfPrivateKey(PrivateKeyInfo key, char[] password) throws IOException {
        PKCS12SafeBag bag = find(password, KEY, key.getEncoded());
        return bag == null ? null : localKeyId(bag);
    }

    public byte[] getLocalKeyIdOfShroudedKey(EncryptedPrivateKeyInfo key, char[] password) throws IOException {
        PKCS12SafeBag bag = find(password, SHROUDED_KEY, key.encode());
        return bag == null ? null : localKeyId(bag);
    }

    public String getFriendlyNameOfShroudedKey(EncryptedPrivateKeyInfo key, char[] password) throws IOException {
        PKCS12SafeBag bag = find(password, SHROUDED_KEY, key.encode());
        return bag == null ? null : friendlyName(bag);
    }

    /** The bags of all safes of the PFX read, the encrypted safes decrypted with the password. */
    private List<PKCS12SafeBag> bags(char[] password) throws IOException {
        List<PKCS12SafeBag> bags = new ArrayList<>();
        InputDecryptorProvider decryptor = new JcePKCSPBEInputDecryptorProviderBuilder().setProvider(BC).build(password);
        try {
            for (ContentInfo safe : pdu.getContentInfos()) {
                PKCS12SafeBagFactory factory = safe.getContentType().equals(PKCSObjectIdentifiers.encryptedData)
                        ? new PKCS12SafeBagFactory(safe, decryptor) : new PKCS12SafeBagFactory(safe);
                bags.addAll(Arrays.asList(factory.getSafeBags()));
            }
        } catch (PKCSException | RuntimeException e) {
            throw new IOException("cannot read the PFX's safes: " + e.getMessage(), e);
        }
        return bags;
    }

    /** The values of the bags of a type that the filter takes, in this package's types; null if there are none. */
    private Object[] values(char[] password, ASN1ObjectIdentifier type, Predicate<PKCS12SafeBag> filter,
            Object[] array) throws IOException {
        List<Object> values = new ArrayList<>();
        for (PKCS12SafeBag bag : bags(password)) {
            if (bag.getType().equals(type) && filter.test(bag)) {
                values.add(value(bag));
            }
        }
        return values.isEmpty() ? null : values.toArray(array);
    }

    /** The first bag of a type whose value has the given encoding, or null. */
    private PKCS12SafeBag find(char[] password, ASN1ObjectIdentifier type, byte[] encoding) throws IOException {
        for (PKCS12SafeBag bag : bags(password)) {
            if (bag.getType().equals(type) && Arrays.equals(encoding,
                    bag.toASN1Structure().getBagValue().toASN1Primitive().getEncoded(ASN1Encoding.DER))) {
                return bag;
            }
        }
        return null;
    }

    private static Object value(PKCS12SafeBag bag) throws IOException {
        byte[] encoding = bag.toASN1Structure().getBagValue().toASN1Primitive().getEncoded(ASN1Encoding.DER);
        if (bag.getType().equals(KEY)) {
            return new PrivateKeyInfo(encoding);
        }
        if (bag.getType().equals(SHROUDED_KEY)) {
            return new EncryptedPrivateKeyInfo(encoding);
        }
        CertBag certBag = CertBag.getInstance(bag.toASN1Structure().getBagValue());
        try {
            return CertificateFactory.getInstance("X.509", "SUN").generateCertificate(
                    new ByteArrayInputStream(ASN1OctetString.getInstance(certBag.getCertValue()).getOctets()));
        } catch (GeneralSecurityException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    private static String friendlyName(PKCS12SafeBag bag) {
        ASN1Encodable value = attribute(bag, PKCS12SafeBag.friendlyNameAttribute);
        return value == null ? null : ((ASN1String) value).getString();
    }

    private static byte[] localKeyId(PKCS12SafeBag bag) {
        ASN1Encodable value = attribute(bag, PKCS12SafeBag.localKeyIdAttribute);
        return value == null ? null : ASN1OctetString.getInstance(value).getOctets();
    }

    private static ASN1Encodable attribute(PKCS12SafeBag bag, ASN1ObjectIdentifier type) {
        Attribute[] attributes = bag.getAttributes();
        for (int i = 0; attributes != null && i < attributes.length; i++) {
            if (attributes[i].getAttrType().equals(type)) {
                return attributes[i].getAttrValues().getObjectAt(0);
            }
        }
        return null;
    }
}
