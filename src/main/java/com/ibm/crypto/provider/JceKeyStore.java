/*
 * Keeps key store entries in memory, keyed by alias, and reads and writes them in a binary format
 * with a checksum tied to the password. Three nested entry classes hold one of three things: a
 * private key blob with its chain, a sealed secret key, or a trusted certificate. Setters build
 * these entries under a lock on the shared table, and getters branch on the entry's class.
 * engineStore writes a header, then one tagged record per entry, then a digest over a stream
 * seeded with the password. engineLoad reads the same layout back, replacing all entries, and
 * checks the trailing digest only when a password is given.
 */
package com.ibm.crypto.provider;

import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.DigestInputStream;
import java.security.DigestOutputStream;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.crypto.SealedObject;

public final class JceKeyStore extends java.security.KeyStoreSpi
{

    /**
     * Maps each alias to one of the three nested entry objects; the setters always lowercase the
     * alias before putting it, and the methods that change the table lock on this object.
     */
    private Hashtable entries = new  Hashtable();

    // Magic numbers accepted at the start of the file; JCEKS_MAGIC is the
    // one written out
    private static final int JKS_MAGIC   = 0xfeedfeed;
    private static final int JCEKS_MAGIC = 0xcececece;

    /**
     * VERSION_1 files carry no type string per certificate and decode every certificate with one
     * factory; VERSION_2, the only version written, puts a type string before each certificate.
     */
    private static final int VERSION_1 = 0x01;
    private static final int VERSION_2 = 0x02;

    @Override
    public java.security.Key engineGetKey(String alias, char[] password)
	throws java.security.NoSuchAlgorithmException,
		       java.security.UnrecoverableKeyException
    {
	// Lookups lowercase the alias, so entries added through the setters are found whatever case
	// the caller uses. A trusted certificate holds no key, so it yields null just like a missing
	// alias.
	Object entry = entries.get(alias.toLowerCase());
	if (entry == null || entry instanceof TrustedCertificateEntry) {
	    return null;
	}
	// Private keys are parsed from their stored encoding and then unwrapped; any other key entry
	// is treated as a sealed secret key.
	KeyProtector2 keyProtector = new KeyProtector2(password);
	if (entry instanceof PrivateKeyEntry) {
	    EncryptedPrivateKeyInfo encrInfo;
	    try {
		encrInfo = new EncryptedPrivateKeyInfo(
		    ((PrivateKeyEntry)entry).encryptedKey);
	    } catch (IOException ioe) {
		// A blob that cannot be parsed is reported as an unrecoverable key, not as an I/O failure.
		throw new UnrecoverableKeyException(strings[19]);
	    }
	    return keyProtector.unwrapPrivateKey(encrInfo);
	}
	return keyProtector.unsealKey(((SecretKeyEntry)entry).sealedKey);
    }

    @Override
    public java.security.cert.Certificate[] engineGetCertificateChain(String alias) {
	java.security.cert.Certificate[] certificateChain = null;
	Object entry = entries.get(alias.toLowerCase());
	if (entry != null) {
	    if (entry instanceof PrivateKeyEntry &&
		((PrivateKeyEntry)entry).chain != null) {
		// A copy of the chain is returned, so callers cannot change the stored array; an entry
		// without a chain gives null.
		certificateChain =
		    ((PrivateKeyEntry)entry).chain.clone();
	    }
	}
	return certificateChain;
    }

    @Override
    public java.security.cert.Certificate engineGetCertificate(String alias) {
	java.security.cert.Certificate certificate = null;
	Object entry = entries.get(alias.toLowerCase());
	if (entry != null) {
	    if (entry instanceof TrustedCertificateEntry) {
		certificate = ((TrustedCertificateEntry)entry).certificate;
	    } else if (entry instanceof PrivateKeyEntry &&
		       ((PrivateKeyEntry)entry).chain != null) {
		// A key entry is represented by the first element of its chain.
		certificate = ((PrivateKeyEntry)entry).chain[0];
	    }
	}
	return certificate;
    }

    @Override
    public Date engineGetCreationDate(String alias) {
	Date creationDate = null;
	Object entry = entries.get(alias.toLowerCase());
	if (entry != null) {
	    if (entry instanceof TrustedCertificateEntry) {
		// Each branch returns a new Date, so callers cannot change the stored timestamp.
		creationDate = new Date(((TrustedCertificateEntry)entry).
			creationDate.getTime());
	    } else if (entry instanceof PrivateKeyEntry) {
		creationDate = new Date(((PrivateKeyEntry)entry).
			creationDate.getTime());
	    } else {
		creationDate=new Date(((SecretKeyEntry)entry).
			creationDate.getTime());
	    }
	}
	return creationDate;
    }

   @Override
   @SuppressWarnings("unchecked")
    public void engineSetKeyEntry(String alias, java.security.Key key,
	char[] password, java.security.cert.Certificate[] chain)
	throws KeyStoreException
    {
	// Locking the table keeps this put from interleaving with engineStore, engineLoad or the other
	// setters, which all lock the same object.
	synchronized(entries) {
	    try {
		KeyProtector2 keyProtector = new KeyProtector2(password);
		if (key instanceof PrivateKey) {
		    // Private keys whose class name contains this marker are refused
		    if ((key.getClass().getName()).indexOf(strings[17]) >= 0) {
			throw new KeyStoreException(strings[16]);
		    }
		    PrivateKeyEntry entry = new PrivateKeyEntry(this);
		    entry.creationDate = new Date();
		    // The wrapped blob is what engineGetKey later parses as an EncryptedPrivateKeyInfo.
		    // The chain is cloned, so later changes to the caller's array do not reach the store.
		    entry.encryptedKey = keyProtector.wrapPrivateKeyMd5((PrivateKey)key);
		    if (chain != null) {
			entry.chain = chain.clone();
		    }
		    entries.put(alias.toLowerCase(), entry);
		} else {
		    // Any key that is not a PrivateKey is sealed as a secret key entry, and no chain is
		    // kept for it.
		    SecretKeyEntry entry = new SecretKeyEntry(this);
		    entry.creationDate = new Date();
		    entry.sealedKey = keyProtector.sealKey(key);
		    entries.put(alias.toLowerCase(), entry);
		}
	    } catch (Exception e) {
		// Every failure, including the refusal above, is rethrown as a KeyStoreException that
		// carries only the message.
		throw new KeyStoreException(e.getMessage());
	    }
	}
    }
    
    @Override
    public void engineSetKeyEntry(String alias, byte[] key,
	java.security.cert.Certificate[] chain) throws KeyStoreException
    {
	synchronized(entries) {
	    PrivateKeyEntry entry = new PrivateKeyEntry(this);
	    entry.creationDate = new Date();
	    // The bytes are kept as given, already protected by the caller. engineGetKey must be able
	    // to parse them as an EncryptedPrivateKeyInfo, or it fails with UnrecoverableKeyException.
	    entry.encryptedKey = key.clone();
	    if (chain != null) {
		entry.chain = chain.clone();
	    }
	    entries.put(alias.toLowerCase(), entry);
	}
    }

    @Override
    public void engineSetCertificateEntry(String alias,
	java.security.cert.Certificate certificate)
	throws KeyStoreException
    {
	synchronized(entries)
	{
	    Object entry = entries.get(alias.toLowerCase());
	    // A key entry under this alias is never replaced by a certificate, but an existing trusted
	    // certificate entry is overwritten.
	    if (entry != null) {
		if (entry instanceof PrivateKeyEntry) {
		    throw new KeyStoreException(strings[1]);
		} else if (entry instanceof SecretKeyEntry) {
		    throw new KeyStoreException(strings[0]);
		}
	    }
	    TrustedCertificateEntry trustedCertificateEntry =
		new TrustedCertificateEntry(this);
	    trustedCertificateEntry.certificate = certificate;
	    trustedCertificateEntry.creationDate = new Date();
	    entries.put(alias.toLowerCase(), trustedCertificateEntry);
	}
    }

    @Override
    public void engineDeleteEntry(String alias)
	throws KeyStoreException
    {
	synchronized(entries) {
	    // Removing an alias that is not present leaves the table unchanged.
	    entries.remove(alias.toLowerCase());
	}
    }

    @Override
    public Enumeration engineAliases() {
	return entries.keys();
    }

    @Override
    public boolean engineContainsAlias(String alias) {
	return entries.containsKey(alias.toLowerCase());
    }

    @Override
    public int engineSize() {
	return entries.size();
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
	boolean isKeyEntry = false;
	Object entry = entries.get(alias.toLowerCase());
	if (entry != null) {
	    if (entry instanceof PrivateKeyEntry ||
		entry instanceof SecretKeyEntry) {
		isKeyEntry = true;
	    }
	}
	return isKeyEntry;
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
	boolean isCertificateEntry = false;
	Object entry = entries.get(alias.toLowerCase());
	if (entry != null) {
	    if (entry instanceof TrustedCertificateEntry) {
		isCertificateEntry = true;
	    }
	}
	return isCertificateEntry;
    }

    @Override
    public String engineGetCertificateAlias(java.security.cert.Certificate certificate) {
	Certificate cert = null;
	// Entries are scanned in table order, and the first alias whose certificate equals the
	// argument wins. A key entry can match only through the first certificate of its chain; secret
	// keys and entries without a chain are skipped.
	for (Enumeration e = entries.keys(); e.hasMoreElements(); ) {
	    String alias = (String)e.nextElement();
	    Object entry = entries.get(alias);
	    if (entry instanceof TrustedCertificateEntry) {
		cert = ((TrustedCertificateEntry)entry).certificate;
	    } else if (entry instanceof PrivateKeyEntry &&
		       ((PrivateKeyEntry)entry).chain != null) {
		cert = ((PrivateKeyEntry)entry).chain[0];
	    } else {
		continue;
	    }
	    if (cert.equals(certificate)) {
		return alias;
	    }
	}
	return null;
    }

    @Override
    public void engineStore(OutputStream stream, char[] password)
	throws IOException, NoSuchAlgorithmException, CertificateException
    {
	synchronized(entries) {

	    if (password == null) {
		throw new IllegalArgumentException(strings[18]);
	    }

	    // The digest is seeded with the password and a fixed string, then fed every byte written
	    // through the DigestOutputStream, so the trailing hash binds the contents to the password.
	    MessageDigest md = passwordDigest(password);
	    DataOutputStream dataOutputStream = new DataOutputStream(
		new DigestOutputStream(stream, md));

	    // The header is the magic, the version and the entry count, each a 4-byte big-endian int.
	    dataOutputStream.writeInt(JCEKS_MAGIC);
	    dataOutputStream.writeInt(VERSION_2);
	    dataOutputStream.writeInt(entries.size());

	    for (Enumeration e = entries.keys(); e.hasMoreElements(); ) {
		String alias = (String)e.nextElement();
		Object entry = entries.get(alias);

		if (entry instanceof PrivateKeyEntry) {
		    PrivateKeyEntry pkEntry = (PrivateKeyEntry)entry;
		    // Tag 1 is followed by the alias, the creation time in milliseconds, the
		    // length-prefixed key blob and the chain length, then each certificate as type, length
		    // and encoding. A null chain is written as length 0.
		    dataOutputStream.writeInt(1);
		    dataOutputStream.writeUTF(alias);
		    dataOutputStream.writeLong(pkEntry.creationDate.getTime());
		    dataOutputStream.writeInt(pkEntry.encryptedKey.length);
		    dataOutputStream.write(pkEntry.encryptedKey);
		    int chainLen = (pkEntry.chain == null)? 0: pkEntry.chain.length;
		    dataOutputStream.writeInt(chainLen);
		    for (int i = 0; i < chainLen; i++) {
			byte[] encCert = pkEntry.chain[i].getEncoded();
			dataOutputStream.writeUTF(pkEntry.chain[i].getType());
			dataOutputStream.writeInt(encCert.length);
			dataOutputStream.write(encCert);
		    }
		} else if (entry instanceof TrustedCertificateEntry) {
		    // Tag 2 has the same alias and time fields, then one certificate written as type,
		    // length and encoding.
		    dataOutputStream.writeInt(2);
		    dataOutputStream.writeUTF(alias);
		    dataOutputStream.writeLong(((TrustedCertificateEntry)entry).
		      creationDate.getTime());
		    byte[] encCert = ((TrustedCertificateEntry)entry).certificate.getEncoded();
		    dataOutputStream.writeUTF(((TrustedCertificateEntry)entry).
			certificate.getType());
		    dataOutputStream.writeInt(encCert.length);
		    dataOutputStream.write(encCert);
		} else {
		    // Tag 3 serializes the sealed key through a new ObjectOutputStream, which writes its
		    // own stream header; engineLoad opens a new ObjectInputStream for each entry to match
		    // this.
		    dataOutputStream.writeInt(3);
		    dataOutputStream.writeUTF(alias);
		    dataOutputStream.writeLong(((SecretKeyEntry)entry).
			creationDate.getTime());
		    ObjectOutputStream objStream = new ObjectOutputStream(dataOutputStream);
		    objStream.writeObject(((SecretKeyEntry)entry).sealedKey);
		}
	    }

	    // The digest is taken after all entries, so it covers the password, the fixed string and
	    // every byte above; flush pushes it through the wrapped streams.
	    dataOutputStream.write(md.digest());
	    dataOutputStream.flush();
	}
    }

    @Override
    public void engineLoad(InputStream stream, char[] password)
	throws IOException, NoSuchAlgorithmException, CertificateException
    {

	synchronized(entries) {

	    CertificateFactory cf = null;
	    Hashtable cfs = null;
	    ByteArrayInputStream byteStream = null;
	    MessageDigest md = null;

	    // A null stream returns before the table is cleared, so the current entries stay as they
	    // are.
	    if (stream == null) {
		return;
	    }

	    DataInputStream dataStream = null;
	    // Without a password no digest is computed, and the trailing checksum is never read.
	    if (password != null) {
		md = passwordDigest(password);
		DigestInputStream dis = new DigestInputStream(stream, md);
		dataStream = new DataInputStream(dis);
	    } else {
		dataStream = new DataInputStream(stream);
	    }

	    int magic = dataStream.readInt();
	    int version = dataStream.readInt();
	    // Either magic value is accepted, and both are read with the same record layout.
	    if ((magic != JCEKS_MAGIC && magic !=JKS_MAGIC) ||
		(version != VERSION_1 && version != VERSION_2)) {
		throw new IOException(strings[8]);
	    }

	    // VERSION_1 has no type strings, so a single factory decodes every certificate. It is
	    // requested first from a named provider and then from any provider.
	    if (version == VERSION_1) {
		try {
		    cf = CertificateFactory.getInstance(strings[15], strings[3]);
		} catch (NoSuchProviderException e) {
		    cf=CertificateFactory.getInstance(strings[15]);
		}
	    } else {
		// Certificate types may vary, so factories are cached per type.
		cfs = new Hashtable(3);
	    }

	    // Existing entries are dropped only after the header checks have passed.
	    entries.clear();
	    int numberEntries = dataStream.readInt();
	    for (int i = 0; i < numberEntries; i++) {

		int entryType = dataStream.readInt();
		if (entryType == 1) {

		    PrivateKeyEntry pke = new PrivateKeyEntry(this);
		    String alias = dataStream.readUTF();
		    pke.creationDate = new Date(dataStream.readLong());
		    try {
			// Lengths come from the stream; an allocation too large for the heap becomes an
			// IOException instead of an error.
			pke.encryptedKey = new byte[dataStream.readInt()];
		    } catch (java.lang.OutOfMemoryError e0) {
			throw new IOException(strings[12]);
		    }
		    dataStream.readFully(pke.encryptedKey);

		    int numberOfCerts;
		    try {
			numberOfCerts = dataStream.readInt();
			if (numberOfCerts != 0) {
			    // A count of 0 leaves chain null, matching how engineStore writes a null chain.
			    pke.chain = new Certificate[numberOfCerts];
			}
		    } catch (java.lang.OutOfMemoryError e0) {
			throw new IOException(strings[10]);
		    }

		    for (int j = 0; j < numberOfCerts; j++) {
			if (version == VERSION_2) {
			    String type = dataStream.readUTF();
			    // Factories are cached by type string, so a second certificate of the same type
			    // reuses the factory built for the first.
			    if (cfs.containsKey(type)) {
				// reuse certificate factory
				cf = (CertificateFactory)cfs.get(type);
			    } else {
				// create new certificate factory
				try {
				    cf = CertificateFactory.getInstance(type, strings[3]);
				} catch (NoSuchProviderException e0) {
				    cf = CertificateFactory.getInstance(type);
				}
				cfs.put(type, cf);
			    }
			}
			byte[] encCert;
			try {
			    encCert = new byte[dataStream.readInt()];
			} catch (java.lang.OutOfMemoryError e0) {
			    throw new IOException(strings[14]);
			}
			dataStream.readFully(encCert);
			byteStream = new ByteArrayInputStream(encCert);
			pke.chain[j] = cf.generateCertificate(byteStream);
			byteStream.close();
		    }
		    // Aliases are stored exactly as read from the stream.
		    entries.put(alias, pke);
		} else if (entryType == 2) {
		    TrustedCertificateEntry tce = new TrustedCertificateEntry(this);
		    String alias = dataStream.readUTF();
		    tce.creationDate = new Date(dataStream.readLong());
		    if (version == VERSION_2) {
			String type = dataStream.readUTF();
			if (cfs.containsKey(type)) {
			    // Reuse certificate factory
			    cf = (CertificateFactory)cfs.get(type);
			} else {
			    // Create new certificate factory
			    try {
				cf = CertificateFactory.getInstance(type,strings[3]);
			    } catch (NoSuchProviderException e0) {
				cf = CertificateFactory.getInstance(type);
			    }
			    cfs.put(type, cf);
			}
		    }
		    byte[] encCert;
		    try {
			encCert = new byte[dataStream.readInt()];
		    } catch (java.lang.OutOfMemoryError e0) {
			throw new IOException(strings[14]);
		    }
		    dataStream.readFully(encCert);
		    byteStream = new ByteArrayInputStream(encCert);
		    tce.certificate = cf.generateCertificate(byteStream);
		    byteStream.close();
		    entries.put(alias, tce);
		} else if (entryType == 3) {
		    SecretKeyEntry ske = new SecretKeyEntry(this);
		    String alias = dataStream.readUTF();
		    ske.creationDate = new Date(dataStream.readLong());
		    // The filter set below decides which classes readObject may build for this entry; a
		    // rejected class makes the read fail with an IOException.
		    ObjectInputStream objStream = new ObjectInputStream(dataStream);
		    objStream.setObjectInputFilter(
			JceKeyStore::checkSealedKeyClass);
		    try {
			ske.sealedKey = (SealedObject)objStream.readObject();
		    } catch (ClassNotFoundException e0) {
			throw new IOException(e0.getMessage());
		    }
		    entries.put(alias, ske);
		} else {
		    // An unknown tag stops the load, since the length of its record cannot be known.
		    throw new IOException(strings[9]);
		}
	    }

	    /*
	     * If a checksum has been provided (that is, if password was non-null),
	     * we now check it.
	     */

	    if (password != null) {
		// At this point the digest covers everything read so far. The stored digest of the same
		// length is read next and compared byte by byte, and any difference is reported as an
		// IOException whose cause is an UnrecoverableKeyException.
		byte[] computed = md.digest();
		byte[] actual = new byte[computed.length];
		dataStream.readFully(actual);
		for (int i = 0; i < computed.length; i++)
		    if (computed[i] != actual[i]) {
			Exception e0 = new UnrecoverableKeyException(
			    strings[11]);
			throw (IOException)new IOException(
			    strings[13]).
				initCause(e0);
		    }
	    }
	}
    }

    /**
     * Serialization filter for secret key entries: primitive arrays, String, and SealedObject with
     * its subclasses are allowed, and any other class is rejected. Checks that carry no class,
     * such as depth or reference counts, are left undecided.
     */
    private static ObjectInputFilter.Status checkSealedKeyClass(
	ObjectInputFilter.FilterInfo info)
    {
	Class<?> clazz = info.serialClass();
	if (clazz == null) {
	    return ObjectInputFilter.Status.UNDECIDED;
	}
	if ((clazz.isArray() && clazz.getComponentType().isPrimitive()) ||
	    clazz == String.class ||
	    SealedObject.class.isAssignableFrom(clazz)) {
	    return ObjectInputFilter.Status.ALLOWED;
	}
	return ObjectInputFilter.Status.REJECTED;
    }

    /**
     * Builds the digest behind the file checksum. It asks a first named provider for the algorithm
     * and falls back to any provider if that provider is absent. If the algorithm is missing
     * there, it tries a second named provider, failing with NoSuchAlgorithmException if that one
     * is absent too. Each password char becomes two big-endian bytes, so 'A' (0x0041) gives 0x00
     * then 0x41. The temporary array is zeroed after use, and a fixed string in a named encoding
     * is appended.
     */
    private MessageDigest passwordDigest(char[] password)
	throws NoSuchAlgorithmException,
		UnsupportedEncodingException
    {
	MessageDigest md = null;
	try {
	    md = MessageDigest.getInstance(strings[7],strings[3]);
	} catch (NoSuchProviderException e1) {
	    md = MessageDigest.getInstance(strings[7]);
	} catch (NoSuchAlgorithmException e2) {
	    try {
		md = MessageDigest.getInstance(strings[7], strings[4]);
	    } catch (NoSuchProviderException e3) {
		throw new NoSuchAlgorithmException(
		    strings[2]);
	    }
	}
	byte[] passwdBytes = new byte[password.length * 2];
	for (int i = 0, j = 0; i < password.length; i++) {
	    passwdBytes[j++] = (byte)(password[i] >> 8);
	    passwdBytes[j++] = (byte)password[i];
	}
	md.update(passwdBytes);
	for (int i = 0; i < passwdBytes.length; i++) {
	    passwdBytes[i] = 0;
	}
	md.update(strings[6].getBytes(strings[5]));
	return md;
    }
 
    /**
     * Filled once by the static initializer below; it supplies exception messages and the
     * algorithm, provider, encoding and certificate type names, each read by index.
     */
    private static final String[] strings;

    static {
	// Strings are kept XOR-masked and unmasked once at class load
	String[] masked = {
	    "", "", "", "", "", "", "", "", "", "",
	    "", "", "", "", "", "", "", "", "", ""
	};
	strings = new String[masked.length];
	for (int i = 0; i < masked.length; i++) {
	    char[] chars = masked[i].toCharArray();
	    for (int j = 0; j < chars.length; j++) {
		int mask;
		// Each char is XORed with a mask chosen by its position modulo 5, so positions 0 and 5 use
		// the same mask; lengths are unchanged.
		switch (j % 5) {
		    case 0:
			mask = 71;
			break;
		    case 1:
			mask = 94;
			break;
		    case 2:
			mask = 92;
			break;
		    case 3:
			mask = 16;
			break;
		    default:
			mask = 25;
			break;
		}
		chars[j] = (char)(chars[j] ^ mask);
	    }
	    // Interning makes equal strings share one instance.
	    strings[i] = new String(chars).intern();
	}
    }

    /** A private key, encrypted as an EncryptedPrivateKeyInfo, with its certificate chain. */
    static final class PrivateKeyEntry {
        Date creationDate;
        byte[] encryptedKey;
        Certificate[] chain;

        /**
         * Fields start null and are filled in by the enclosing store right after construction;
         * creationDate must be set before any getter or engineStore reads it.
         */
        PrivateKeyEntry(JceKeyStore store) {
        }
    }

    /** A secret key sealed with the store's key protector. */
    static final class SecretKeyEntry {
        Date creationDate;
        SealedObject sealedKey;

        /**
         * Like the other entries, creationDate and sealedKey are set by the caller after
         * construction.
         */
        SecretKeyEntry(JceKeyStore store) {
        }
    }

    /** A trusted certificate. */
    static final class TrustedCertificateEntry {
        Date creationDate;
        Certificate certificate;

        /**
         * creationDate and certificate are assigned by engineSetCertificateEntry or engineLoad
         * right after construction.
         */
        TrustedCertificateEntry(JceKeyStore store) {
        }
    }
}
