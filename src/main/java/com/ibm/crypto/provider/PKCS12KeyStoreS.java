package com.ibm.crypto.provider;

import com.ibm.security.pkcs12.PFX;
import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;
import com.ibm.security.pkcs8.PrivateKeyInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Class to hold key and certificate objects.
 * The objects are loaded from PKCS #12 encoded
 * PFX packages.
 */

public class PKCS12KeyStoreS extends KeyStoreSpi {

    /* Creation date reported for every entry */
    private static java.util.Date creationDate;

    /* The key/certificate entries */
    private Hashtable entries = new Hashtable();

    /* Challenge byte array */
    private final static byte[] signatureChallenge;

    /* Our Certificate Factory */
    private CertificateFactory certFactory = null;

    /* Certificate class loaded by name */
    private static Class certificateClass;

	/* Decoded string table */
	private static final String[] strings;

	static {
		String[] tmps = new String[21];
	   	int tmpsIndex = -1;
		String tmpStr0 = "";
		byte[] challenge = null;
		decode:
		while (true) {
			String tmpStr = xorCharsToString(xorStringToChars(tmpStr0));
			switch(tmpsIndex) {
				case 0:
					tmps[1] = tmpStr;
					tmpStr0 = "";
					tmpsIndex = 1;
					continue;
				case 1:
					tmps[2] = tmpStr;
					tmpStr0 = "";
					tmpsIndex = 2;
					continue;
				case 2:
					tmps[3] = tmpStr;
					tmpStr0 = "";
					tmpsIndex = 3;
					continue;
				case 3:
					tmps[4] = tmpStr;
					tmpStr0 = "";
					tmpsIndex = 4;
					continue;
				case 4:
					tmps[5] = tmpStr;
					tmpStr0 = "";
					tmpsIndex = 5;
					continue;
				case 5:
					tmps[6] = tmpStr;
					tmpStr0 = "";
					tmpsIndex = 6;
					continue;
				case 6:
					tmps[7] = tmpStr;
					tmpStr0 = "";
					tmpsIndex = 7;
					continue;
				case 7:
					tmps[8] = tmpStr;
					tmpStr0 = "";
					tmpsIndex = 8;
					continue;
				case 8:
					tmps[9] = tmpStr;
					tmpStr0 = "";
					tmpsIndex = 9;
					continue;
				case 9:
					tmps[10] = tmpStr;
					tmpStr0 = "";
					tmpsIndex = 10;
					continue;
				case 10:
					tmps[11] = tmpStr;
					tmpStr0 = "";
					tmpsIndex = 11;
					continue;
				case 11:
					tmps[12] = tmpStr;
					tmpStr0 = "";
					tmpsIndex = 12;
					continue;
				case 12:
					tmps[13] = tmpStr;
					tmpStr0 = "";
					tmpsIndex = 13;
					continue;
				case 13:
					tmps[14] = tmpStr;
					tmpStr0 = "";
					tmpsIndex = 14;
					continue;
				case 14:
					tmps[15] = tmpStr;
					tmpStr0 = "";
					tmpsIndex = 15;
					continue;
				case 15:
					tmps[16] = tmpStr;
					tmpStr0 = "";
					tmpsIndex = 16;
					continue;
				case 16:
					tmps[17] = tmpStr;
					tmpStr0 = "";
					tmpsIndex = 17;
					continue;
				case 17:
					tmps[18] = tmpStr;
					tmpStr0 = "";
					tmpsIndex = 18;
					continue;
				case 18:
					tmps[19] = tmpStr;
					tmpStr0 = "";
					tmpsIndex = 19;
					continue;
				case 19:
					tmps[20] = tmpStr;
					strings = tmps;
					creationDate = new java.util.Date(0);
					String tmpStr3 = "";
					int tmpStr3Index = -1;
					while (true) {	
						tmpStr = xorCharsToString(xorStringToChars(tmpStr3));
						switch(tmpStr3Index) {
							case 0:
								try {
									certificateClass = Class.forName(tmpStr);	
								} catch (Exception ex) {}
								break decode;
							default:
								challenge = tmpStr.getBytes();
								certificateClass = null;
								tmpStr3 = "";
								tmpStr3Index = 0;
								continue;	
						}
					}
				default:
					tmps[0] = tmpStr;
					tmpStr0 = "";
					tmpsIndex = 0;
					continue;
			}
		}	
		signatureChallenge = challenge;
	}			
    /**
     * Return the key that is associated with the alias, using the given
     * password as needed.
     *
     * <ul>
     * <li> If there is no key entry with the given alias, return null.
     * <li> Otherwise, decrypt the stored key with the given password and
     * return it.
     * </ul>
     *
     * @param alias the alias name
     * @param password the password for recovering the key
     * @exception NoSuchAlgorithmException if the algorithm for recovering 
     * the key cannot be found 
     * @exception UnrecoverableKeyException if the key cannot be recovered 
     */
    public Key engineGetKey(String alias, char[] password)
	throws NoSuchAlgorithmException, UnrecoverableKeyException
    {
	Object entry;
	Key     key = null;
	entry = entries.get(alias.toLowerCase());
	if((entry == null) || (entry instanceof NamedCertEntry) || (entry instanceof CertEntry))
	{
	    return null;
	}
	KeyProtector2 keyProtector = new KeyProtector2(password);
	if(entry instanceof FriendlyKeyEntry) {
	    byte[] wrappedKey = ((FriendlyKeyEntry)entry).encryptedKey;
	    EncryptedPrivateKeyInfo encinfo;
	    try
	    {
		encinfo = new EncryptedPrivateKeyInfo(wrappedKey);
	    }
	    catch(IOException ioe)
	    {
		throw new UnrecoverableKeyException(strings[20]);
	    }
	    key = keyProtector.unwrapPrivateKey(encinfo);
	}
	else if(entry instanceof KeyEntry)
	{
	    byte[] wrappedKey = ((KeyEntry)entry).encryptedKey;
	    EncryptedPrivateKeyInfo encinfo;
	    try 
	    {
		encinfo = new EncryptedPrivateKeyInfo(wrappedKey);
	    } 
	    catch(IOException ioe)
	    {
		throw new UnrecoverableKeyException(strings[20]);
	    }
	    key = keyProtector.unwrapPrivateKey(encinfo);
	}
	return key;
    }

    /**
     * Return the certificate chain associated with the given alias.
     *
     * @param alias the alias name
     * 
     * @return the certificate chain (ordered with the user's certificate first
     * and the root certificate authority last), or null if the given alias is
     * not the name of a key entry that is incorporated with a certificate
     * chain.
     */
    public Certificate[] engineGetCertificateChain(String alias) 
    {
	Object entry;
	Certificate[] chain = null;

	entry = entries.get(alias.toLowerCase());
	if(entry != null) {
	    if ((entry instanceof FriendlyKeyEntry) && 
		((FriendlyKeyEntry)entry).chain != null) 
		chain = ((FriendlyKeyEntry)entry).chain.clone();
	    else if ((entry instanceof KeyEntry) && 
		     ((KeyEntry)entry).chain != null) 
		chain = ((KeyEntry)entry).chain.clone();
	}

	/* 
	 * If the first certificate is not an instance of the loaded
	 * certificate class, regenerate each certificate of the chain
	 * from its encoding with our certificate factory
	 */
	if (chain != null && 		// Chain is something 
	    certFactory != null && 	// Certfactory is non-null
	    chain[0] != null && 	// Element 0 is non-null
	    certificateClass != null &&	// Cert parm class is non-null
	    (!certificateClass.isInstance(chain[0]))) {  // element 0 not the parm cert class
	    for (int i = 0;i < chain.length; i++) {
		if (chain[i] != null) {
		    Certificate tempCert = chain[i];
		    try {
			byte[] tempData = chain[i].getEncoded();
			ByteArrayInputStream bais = new ByteArrayInputStream(tempData);
			chain[i] = certFactory.generateCertificate(bais);
		    }
		    catch (Exception ex) {
			chain[i] = tempCert;
		    }
		}
	    }
	}



	return chain;
    }

    /**
     * Return the certificate associated with the given alias.
     *
     * @param alias the alias name
     * 
     * @return the certificate, or the first certificate of a key entry's
     * chain, or null if there is none.
     */
    public java.security.cert.Certificate engineGetCertificate(String alias) 
    {
	Object entry;
	Certificate cert = null;

	entry = entries.get(alias.toLowerCase());
	if(entry != null) {
	    if (entry instanceof NamedCertEntry)
		cert = ((NamedCertEntry)entry).certificate;
	    else if (entry instanceof CertEntry) 
		cert = ((CertEntry)entry).certificate;
	    else if (entry instanceof FriendlyKeyEntry && 
		     ((FriendlyKeyEntry)entry).chain != null)   
		cert = ((FriendlyKeyEntry)entry).chain[0];
	    else if (entry instanceof KeyEntry && 
		     ((KeyEntry)entry).chain != null)   
		cert = ((KeyEntry)entry).chain[0];
	}

	/* 
	 * If the certificate is an instance of the loaded certificate
	 * class, regenerate it from its encoding with our certificate
	 * factory
	 */
	if (cert != null && 		// Cert is something 
	    certFactory != null && 	// Certfactory is non-null
	    certificateClass != null &&	// Cert parm class is non-null
	    (certificateClass.isInstance(cert))) {  // cert is the parm cert class
		Certificate tempCert = cert;
		try {
		    byte[] tempData = cert.getEncoded();
		    ByteArrayInputStream bais = new ByteArrayInputStream(tempData);
		    cert = certFactory.generateCertificate(bais);
		}
		catch (Exception ex) {
		    cert = tempCert;
		}
	}

	return cert;
    }

    /** 
     * Get the creation date of this aliased keystore entry. It always
     * returns a date of January 1, 1970, 00:00:00 GMT.
     * 
     * @param alias the alias name
     *
     * @return the creation date of this entry.
     */
    public java.util.Date engineGetCreationDate(String alias) 
    {
	return creationDate;
    }

    /**
     * Assign the given key to the given alias, protecting it with the given
     * password. Only private keys are stored; other keys are ignored.
     *
     * @param alias the alias name
     * @param key the key to be associated with the alias
     * @param password the password to protect the key
     * @param chain the chain of certificates for the key
     * @exception KeyStoreException if the key cannot be protected
     */
    public void engineSetKeyEntry(String alias, Key key,
				  char[] password,
				  Certificate[] chain)
	throws KeyStoreException
    {
	synchronized(entries) {
	    
	    try {
		KeyProtector2 keyProtector = new KeyProtector2(password);   
		if(key instanceof PrivateKey) {
		    FriendlyKeyEntry entry = new FriendlyKeyEntry(this);
		    entry.encryptedKey = keyProtector.wrapPrivateKeySha((PrivateKey)key);
		    if(chain != null)
			entry.chain = chain.clone();
		    entries.put(alias.toLowerCase(), entry);
		}
	    } catch (Exception e) {
		throw new KeyStoreException(e.getMessage());
	    }
	}
    }

    /**
     * Assigning an already protected key to an alias is not supported.
     *
     * @param alias the alias name
     * @param key the key (in protected format) to be associated with the alias
     * @param chain the chain of certificates for the key
     * @exception KeyStoreException always
     */
    public void engineSetKeyEntry(String alias, byte[] key,
			       java.security.cert.Certificate[] chain)
	throws KeyStoreException
    {
	throw new KeyStoreException(strings[19]);
    }

    /**
     * Assign the given certificate to the given alias.
     *
     * @param alias the alias name
     * @param cert the certificate
     * @exception KeyStoreException if the given alias already identifies
     * a key entry stored under a friendly name
     */
    public void engineSetCertificateEntry(String alias, Certificate cert)
	throws KeyStoreException
    {
	synchronized(entries) {
	    Object entry = entries.get(alias.toLowerCase());
	    NamedCertEntry ce;
	    
	    if((entry != null) && (entry instanceof FriendlyKeyEntry)) {
		throw new KeyStoreException(strings[8]);
	    } else {	      
		ce = new NamedCertEntry(this);
		ce.certificate = cert;
		entries.put(alias.toLowerCase(), ce);
	    }
	}
    }

    /**
     * Delete the entry identified by the given alias from this keystore.
     *
     * <ul>
     * <li> Remove the entry that corresponds to the alias from the main hash
     * table that keeps all the keystore entries.
     * </ul>
     *
     * @param alias the alias name
     * @exception KeyStoreException if this operation fails.
     */
    public void engineDeleteEntry(String alias)
	throws KeyStoreException
    {
	synchronized(entries) {
	    entries.remove(alias.toLowerCase());
	}
    }

    /**
     * List all the alias names of this keystore.
     *
     * @return the enumeration of the alias names
     */
    public Enumeration engineAliases()
    {
	return entries.keys();
    }

    /**
     * Checks if the given alias exists in this keystore.
     *
     * @param alias the alias name
     *
     * @return true if the alias exists, false otherwise
     */
    public boolean engineContainsAlias(String alias)
    {
	return entries.containsKey(alias.toLowerCase());
    }

    /**
     * Retrieves the number of entries in this keystore.
     *
     * @return the number of entries in this keystore
     */
    public int engineSize()
    {
	return entries.size();
    }

    /**
     * Returns true if the entry identified by the given alias is a key entry,
     * and false otherwise.
     *
     * @return true if the entry identified by the given alias is a key entry, 
     * false otherwise.
     */
    public boolean engineIsKeyEntry(String alias)
    {
	boolean answer = false;
	Object entry = entries.get(alias.toLowerCase());
	
	if(entry != null) {
	    if((entry instanceof FriendlyKeyEntry) || 
	       (entry instanceof KeyEntry))
		answer = true;
	}
	return answer;
    }
    
    /**
     * Returns true if the entry identified by the given alias is a
     * certificate entry, and false otherwise.
     *
     * @param alias the alias name
     *
     * @return true if the entry identified by the given alias is a
     * certificate entry, false otherwise.
     */
    public boolean engineIsCertificateEntry(String alias)
    {
	boolean answer = false;
	Object entry = entries.get(alias.toLowerCase());
	
	if(entry != null) {
	    if((entry instanceof NamedCertEntry) || 
	       (entry instanceof CertEntry))
		answer = true;
	}
	return answer;
    }

    /**
     * Gets the first entry's alias that has the given certificate.
     *
     * @return the alias name corresponding to the first entry that matches 
     * the certificate, or null if none of the entries matches.
     */
    public String engineGetCertificateAlias(Certificate cert)
    {
	Certificate c;
	Enumeration e = entries.keys();
	while(e.hasMoreElements()) {
	    String alias = (String)e.nextElement();
	    Object entry;
	    entry = entries.get(alias);
	    if(entry instanceof NamedCertEntry)
		c = ((NamedCertEntry)entry).certificate;
	    else if(entry instanceof CertEntry)
		c = ((CertEntry)entry).certificate;
	    else if (entry instanceof FriendlyKeyEntry && 
		     ((FriendlyKeyEntry)entry).chain != null) 
		c = ((FriendlyKeyEntry)entry).chain[0];
	    else if (entry instanceof KeyEntry && 
		     ((KeyEntry)entry).chain != null) 
		c = ((KeyEntry)entry).chain[0];
	    else continue;

	    if(c.equals(cert)) 
		return alias;
	}
	return null;
    }

    /**
     * Store this PKCS12 keystore into a PFX encoding.
     *
     * @param stream the outputstream to which the data is written
     * @param password the password to generate the keystore integrity check
     * @exception IOException if there was an I/O problem with data
     * @exception NoSuchAlgorithmException if the appropriate data integrity
     * algorithm could not be found
     * @exception CertificateException if any of the certificates included in
     * the keystore data could not be stored
     */
    public void engineStore(OutputStream stream,
			    char[] password) 
	throws IOException, NoSuchAlgorithmException, CertificateException
    {
	Object entry;
	String alias;

	synchronized (entries)
	{
	    if (password == null) {
		throw new IllegalArgumentException(strings[10]);
	    }

	    /* Create the PFX object */
	    long localTime = new java.util.Date().getTime();

	    try
	    {
		PFX pfx = new PFX();
		Enumeration e = entries.keys();
		while(e.hasMoreElements()) {
		    alias = (String)e.nextElement();
		    entry = entries.get(alias);
		    if(entry instanceof FriendlyKeyEntry)
		    {
			byte[] localKeyId = String.valueOf(localTime++).getBytes();
			KeyProtector2 keyProtector = new KeyProtector2(password);   
			byte[] wrappedKey = ((FriendlyKeyEntry)entry).
			    encryptedKey;
			EncryptedPrivateKeyInfo encinfo =
			    new EncryptedPrivateKeyInfo(wrappedKey);
			PrivateKey key = (PrivateKey)keyProtector.unwrapPrivateKey(encinfo);
			pfx.addPrivateKey(key, alias, localKeyId);

			Certificate[] chain;
			chain = ((FriendlyKeyEntry)entry).chain;

			if (chain != null) {
			    for(int i=0; i<chain.length; i++)
			    {
				pfx.addCertificate(chain[i], alias, localKeyId);
				localKeyId =  String.valueOf(localTime++).getBytes();	
			    }
			}
		    }
		    else if(entry instanceof KeyEntry)
		    {
			byte[] localKeyId = String.valueOf(localTime++).getBytes();
			KeyProtector2 keyProtector = new KeyProtector2(password);   
			byte[] wrappedKey = ((KeyEntry)entry).encryptedKey;
			EncryptedPrivateKeyInfo encinfo =
			    new EncryptedPrivateKeyInfo(wrappedKey);
			PrivateKey key = (PrivateKey)keyProtector.unwrapPrivateKey(encinfo);
			pfx.addPrivateKey(key, null, localKeyId);

			Certificate[] chain;
			chain = ((KeyEntry)entry).chain;

			if (chain != null) {
			    for(int i=0; i<chain.length; i++)
			    {
				pfx.addCertificate(chain[i], null, localKeyId);
				localKeyId =  String.valueOf(localTime++).getBytes();	
			    }
			}
		    }
		    else if(entry instanceof NamedCertEntry)
		    {
			byte[] localKeyId =  String.valueOf(localTime++).getBytes();
			pfx.addCertificate(
			    ((NamedCertEntry)entry).certificate, alias, localKeyId);
		    }
		    else if(entry instanceof CertEntry)
		    {
			byte[] localKeyId =  String.valueOf(localTime++).getBytes();
			pfx.addCertificate(
			    ((CertEntry)entry).certificate, null, localKeyId);
		    }
		}
	    
		/* Protect the PFX ... this generates the Mac for integrity */
		pfx.protect(strings[9], password);

		/* Now write the PFX object to the specified output stream */
		pfx.encode(stream);
	    }
	    catch (Exception e)
	    {	
		throw new IOException(strings[11]+e.getMessage());
	    }
	}
    }

    /**
     * Load the keystore from a PFX encoding.
     *
     * A PKCS12 keystore is loaded from a PFX encoding. The PFX encoding is
     * decoded into a PFX object and authenticated using a message authentication 
     * code (MAC). The MAC is checked against the password provided. If
     * the integrity check fails (which means that either the password doesn't
     * match, or the data has been tampered with), the load method throws an
     * IOException. Similarly, if one of the certificates contained with the
     * PFX object cannot be created, an IOException is thrown.
     *
     * @param input the input stream from which the keystore is loaded
     * @param password the password used to check data integrity in the
     * keystore. If the input or the password is null, nothing is loaded.
     * @exception IOException if there is an I/O or format problem with the
     * keystore data, or if the password is incorrect
     * @exception NoSuchAlgorithmException if the algorithm used to check 
     * the integrity of the keystore cannot be found
     * @exception CertificateException if any of the certificates in the
     * PFX keystore could not be loaded
     */
    public void engineLoad(InputStream input,
			   char[] password)
	throws IOException, NoSuchAlgorithmException, CertificateException
    {
	try {
	    if (System.getProperty(strings[6]).compareTo(strings[2]) < 0) {
		try {
		    certFactory = CertificateFactory.getInstance(strings[3],strings[5]);
		} catch (NoSuchProviderException ex) {
		    certFactory = null;
		}
	    }
	} catch (SecurityException se) {
	    certFactory = null;
	}
	synchronized (entries)
	{
	    if (input == null) {
		return;
	    }

	    if (password == null) {
		return;
	    }

	    byte[] bytes;
	    String[] friendlyNames;

	    bytes = input.readAllBytes();
	
	    /* The PFX object */
	    PFX pfx = null;

	    /* Decode the input bytes into a PFX */
	    try
	    {
		pfx = new PFX(bytes);
	    }
	    catch(IOException ioe)
	    {
		throw new IOException(strings[4], ioe);
	    }
	    
	    /* Now check its integrity */
	    if(!pfx.verifyMac(password))
	    {
		throw new IOException(strings[1]);
	    }

	    
	    friendlyNames = null;
	    try
	    {
		friendlyNames = pfx.getFriendlyNames(password);
	    }
	    catch(Exception e) { friendlyNames = null; }
	    
	    PrivateKeyInfo[] privKey = null;
	    EncryptedPrivateKeyInfo[] encPrivKey = null;
	    Certificate[] certs = null;
	    Vector allCerts = new Vector();
	    Vector allPrivKeys = new Vector();
	    Vector allShroudedKeys = new Vector();
	    Vector allChainCerts = new Vector();

	    try
	    {
		certs = pfx.getCertificates(password);
		    
		privKey = pfx.getPrivateKeys(password);
		encPrivKey = pfx.getShroudedKeys(password);
	    }
	    catch (Exception e)
	    {
		throw new IOException(strings[7] + e.getMessage());
	    }

	    if (friendlyNames != null)
	    {
		try {
		    PrivateKeyInfo[] mappedPKeys;
		    Certificate[] mappedCerts;
		    EncryptedPrivateKeyInfo[] mappedEncPKeys;
		    for(int i = 0;i < friendlyNames.length; i++) {
			mappedPKeys = pfx.getPrivateKeysByFriendlyName(password, 
								       friendlyNames[i]);
			mappedEncPKeys = pfx.getShroudedKeysByFriendlyName(password,
									   friendlyNames[i]);
			mappedCerts = pfx.getCertificatesByFriendlyName(password,
									friendlyNames[i]);
			if (mappedCerts != null) {
			    for(int k = 0;k < mappedCerts.length; k++) {
				allCerts.add(mappedCerts[k]);
			    }
			}
			FriendlyKeyEntry keyEntry = null;
			if (mappedPKeys != null) {
			    for(int m = 0;m < mappedPKeys.length; m++) {
				allPrivKeys.add(mappedPKeys[m]);
			    }
			}
			if (mappedEncPKeys != null) {
			    for(int m = 0;m < mappedEncPKeys.length; m++) {
				allShroudedKeys.add(mappedEncPKeys[m]);
			    }
			}
			if (mappedPKeys != null && mappedPKeys.length != 0) {
			    PrivateKey tempKey = reloadPrivateKey(mappedPKeys[0]);
			    Certificate[] chain = findCertificateChain(tempKey, certs);
			    keyEntry = new FriendlyKeyEntry(this);
			    if(chain != null) {
				keyEntry.chain = chain.clone();
				allChainCerts.add(keyEntry.chain[0]);
			    }
			    KeyProtector2 keyProtector = new KeyProtector2(password);
			    keyEntry.encryptedKey = keyProtector.wrapPrivateKeySha(mappedPKeys[0]);
			    entries.put(friendlyNames[i].toLowerCase(), keyEntry);
			} else if (mappedEncPKeys != null && mappedEncPKeys.length != 0) {
			    PrivateKeyInfo tempKey = new PrivateKeyInfo(
								   mappedEncPKeys[0].decrypt(password));
			    PrivateKey mpKey = reloadPrivateKey(tempKey);
			    Certificate[] chain = findCertificateChain(mpKey, pfx.getCertificates(password));
			    keyEntry = new FriendlyKeyEntry(this);
			    if(chain != null) {
				keyEntry.chain = chain.clone();
				allChainCerts.add(keyEntry.chain[0]);
			    }
			    KeyProtector2 keyProtector = new KeyProtector2(password);
			    keyEntry.encryptedKey = keyProtector.wrapPrivateKeySha(mpKey);
			    entries.put(friendlyNames[i].toLowerCase(), keyEntry);
			} else if (mappedCerts != null) {
			    Certificate[] cert = mappedCerts;
			    if(cert == null || cert.length == 0)
				continue;
			    NamedCertEntry certEntry = new NamedCertEntry(this);
			    certEntry.certificate = cert[(cert.length - 1)];
			    entries.put(friendlyNames[i].toLowerCase(), certEntry);	
			}
		    }
	    	}
	    	  catch (Exception e)
	    	{
		throw new IOException(strings[7] + e.getMessage());
	   	}
	    } 
	    if (privKey != null && privKey.length != 0) {
		if(allPrivKeys.size() == 0) {
		    for(int i = 0;i < privKey.length; i++) {
			try {
	    		    PrivateKey tempKey = reloadPrivateKey(privKey[i]);
			
			    Certificate[] chain = findCertificateChain(tempKey, certs);
			    KeyEntry keyEntry = new KeyEntry(this);
			    if(chain != null) {
				keyEntry.chain = chain.clone();
				allChainCerts.add(keyEntry.chain[0]);
				KeyProtector2 keyProtector = new KeyProtector2(password);
				keyEntry.encryptedKey = keyProtector.wrapPrivateKeySha(privKey[i]);
				String tempAlias = ((X509Certificate)keyEntry.chain[0]).getSerialNumber().toString() + ((X509Certificate)keyEntry.chain[0]).getSubjectDN().toString() + ((X509Certificate)keyEntry.chain[0]).getIssuerDN().toString();
				entries.put(tempAlias.toLowerCase(), keyEntry);
			    }
			} catch (Exception e) {
			    throw new IOException(e.getMessage());
			}	
		    }
		} else if (allPrivKeys.size() < privKey.length) {
		    Vector pKeysToProcess = new Vector();
		    for(int i = 0;i < privKey.length; i++) {
			pKeysToProcess.add(privKey[i]);
		    }
		    Enumeration ekeys = allPrivKeys.elements();
		    while(ekeys.hasMoreElements()) {
			PrivateKey k = (PrivateKey)ekeys.nextElement();
			for(int f = 0;f < pKeysToProcess.size(); f++) {
			    if(bytesEqual(k.getEncoded(), ((PrivateKey)pKeysToProcess.elementAt(f)).getEncoded())) {
				pKeysToProcess.remove(f);
				f = pKeysToProcess.size();
			    }
			}
		    }
		    if(pKeysToProcess.size() != 0) {
			for(int i = 0;i < pKeysToProcess.size(); i++) {
			    try {
	    			PrivateKey tempKey = reloadPrivateKey((PrivateKey)pKeysToProcess.elementAt(i));
				Certificate[] chain = findCertificateChain(tempKey, certs);
				KeyEntry keyEntry = new KeyEntry(this);
				if(chain != null) {
				    keyEntry.chain = chain.clone();
				    allChainCerts.add(keyEntry.chain[0]);
				    KeyProtector2 keyProtector = new KeyProtector2(password);
				    keyEntry.encryptedKey = keyProtector.wrapPrivateKeySha(tempKey);
				    String tempAlias = ((X509Certificate)keyEntry.chain[0]).getSerialNumber().toString() + ((X509Certificate)keyEntry.chain[0]).getSubjectDN().toString() + ((X509Certificate)keyEntry.chain[0]).getIssuerDN().toString();
				    entries.put(tempAlias.toLowerCase(), keyEntry);
				}
			    } catch (Exception exB) {	
			    }
			}
		    }
		}
		
	    }
	    if (encPrivKey != null && encPrivKey.length != 0) {
		if(allShroudedKeys.size() == 0) {
		    for(int i = 0;i < encPrivKey.length; i++) {
			try {
	    		    PrivateKeyInfo tempKeyInfo = new PrivateKeyInfo(
								    encPrivKey[i].decrypt(password));
			    PrivateKey tempKey = reloadPrivateKey(tempKeyInfo);
			    Certificate[] chain = findCertificateChain(tempKey, certs);
			    KeyEntry keyEntry = new KeyEntry(this);
			    if(chain != null) {
				keyEntry.chain = chain.clone();
				allChainCerts.add(keyEntry.chain[0]);
				KeyProtector2 keyProtector = new KeyProtector2(password);
				keyEntry.encryptedKey = keyProtector.wrapPrivateKeySha(tempKeyInfo);
				String tempAlias = ((X509Certificate)keyEntry.chain[0]).getSerialNumber().toString() + ((X509Certificate)keyEntry.chain[0]).getSubjectDN().toString() + ((X509Certificate)keyEntry.chain[0]).getIssuerDN().toString();
				entries.put(tempAlias.toLowerCase(), keyEntry);
			    }
			} catch (Exception e) {
			    throw new IOException(e.getMessage());
			}	
		    }
		} else if (allShroudedKeys.size() < encPrivKey.length) {
		    Vector pKeysToProcess = new Vector();
		    for(int i = 0;i < encPrivKey.length; i++) {
			pKeysToProcess.add(encPrivKey[i]);
		    }
		    Enumeration ekeys = allShroudedKeys.elements();
		    while(ekeys.hasMoreElements()) {
			EncryptedPrivateKeyInfo k = (EncryptedPrivateKeyInfo)ekeys.nextElement();
			for(int f = 0;f < pKeysToProcess.size(); f++) {
			    if(bytesEqual(k.encode(), ((EncryptedPrivateKeyInfo)pKeysToProcess.elementAt(f)).encode())) {
				pKeysToProcess.remove(f);
				f = pKeysToProcess.size();
			    }
			}
		    }
		    if(pKeysToProcess.size() != 0) {
			for(int i = 0;i < pKeysToProcess.size(); i++) {
			    try {
	    			PrivateKey tempKey = reloadPrivateKey(new PrivateKeyInfo(
											 ((EncryptedPrivateKeyInfo)pKeysToProcess.elementAt(i)).decrypt(password)));
				Certificate[] chain = findCertificateChain(tempKey, certs);
				KeyEntry keyEntry = new KeyEntry(this);
				if(chain != null) {
				    keyEntry.chain = chain.clone();
				    allChainCerts.add(keyEntry.chain[0]);
				    KeyProtector2 keyProtector = new KeyProtector2(password);
				    keyEntry.encryptedKey = keyProtector.wrapPrivateKeySha(tempKey);
				    String tempAlias = ((X509Certificate)keyEntry.chain[0]).getSerialNumber().toString() + ((X509Certificate)keyEntry.chain[0]).getSubjectDN().toString() + ((X509Certificate)keyEntry.chain[0]).getIssuerDN().toString();
				    entries.put(tempAlias.toLowerCase(), keyEntry);
				}
			    } catch (Exception exB) {	
			    }
			}
		    }
		}
		
	    }
	    	    
	    if (certs != null && certs.length != 0) {
		if(allCerts.size() == 0 && allChainCerts.size() == 0) {
		    for(int i = 0;i < certs.length; i++) {
			try {
			    CertEntry certEntry = new CertEntry(this);
			    certEntry.certificate = certs[i];
			    String tempAlias = ((X509Certificate)certEntry.certificate).getSerialNumber().toString() + ((X509Certificate)certEntry.certificate).getSubjectDN().toString() + ((X509Certificate)certEntry.certificate).getIssuerDN().toString();
			    entries.put(tempAlias.toLowerCase(), certEntry);
			} catch (Exception e) {
			    throw new IOException(e.getMessage());
			}
		    }
		
		} else if (allCerts.size() < certs.length) {
		    Vector certsToProcess = new Vector();
		    for(int i = 0;i < certs.length; i++) {
			certsToProcess.add(certs[i]);
		    }
		    Enumeration eA = allCerts.elements();
		    while(eA.hasMoreElements()) {
			Certificate c = (Certificate)eA.nextElement();
			for(int f = 0;f < certsToProcess.size(); f++) {
			    if((((X509Certificate)c).getSerialNumber().compareTo(((X509Certificate)certsToProcess.elementAt(f)).getSerialNumber()) == 0) && bytesEqual(c.getEncoded(), ((X509Certificate)certsToProcess.elementAt(f)).getEncoded())) {
				certsToProcess.remove(f);
			    }
			}
		    }
		    if(allChainCerts.size() != 0) {
			Enumeration eB = allChainCerts.elements();
			while(eB.hasMoreElements()) {
			    Certificate c = (Certificate)eB.nextElement();
			    for(int f = 0;f < certsToProcess.size(); f++) {
				if((((X509Certificate)c).getSerialNumber().compareTo(((X509Certificate)certsToProcess.elementAt(f)).getSerialNumber()) == 0) && bytesEqual(c.getEncoded(), ((X509Certificate)certsToProcess.elementAt(f)).getEncoded())) {
				    certsToProcess.remove(f);
				}
			    }
			}
		    }
		    if(certsToProcess.size() != 0) {
			for(int i = 0;i < certsToProcess.size(); i++) {
			    CertEntry certEntry = new CertEntry(this);
			    certEntry.certificate = (Certificate)certsToProcess.elementAt(i);
			    String tempAlias = ((X509Certificate)certEntry.certificate).getSerialNumber().toString() + ((X509Certificate)certEntry.certificate).getIssuerDN().toString();
			    entries.put(tempAlias.toLowerCase(), certEntry);
			}
		    }
		}   
	    }
	    
	}
    }

	private PrivateKey reloadPrivateKey(PrivateKey pk) throws Exception {
		    PKCS8EncodedKeySpec pkcs8ks = 
		    	new PKCS8EncodedKeySpec(pk.getEncoded());
		    KeyFactory kf = 
                        KeyFactory.getInstance(pk.getAlgorithm(), strings[0]);
		    return kf.generatePrivate(pkcs8ks);
	}

	private boolean bytesEqual(byte[] b1, byte[] b2) {
		if(b1.length != b2.length) {
		    return false;
		}
		for(int i = 0;i < b1.length; i++) {
		    if(b1[i] != b2[i]) {
			return false;
		    }
		}
		return true;
	}

	/* This routine returns the cert chain */
	private Certificate[] findCertificateChain(PrivateKey privKey, Certificate[] certs) throws Exception
    	{
		Signature privSig = null;
		int certIndex = -1;
		java.security.cert.Certificate certificate = null;
		boolean done = false;
		String algorithm = privKey.getAlgorithm();
		for(int i = 0;done==false && i < certs.length; i++) {
	    	    if((algorithm.equalsIgnoreCase(strings[14])) || 
	    	       (algorithm.equalsIgnoreCase(strings[13])))  {
	    		privSig = 
	    		    Signature.getInstance(strings[12], strings[0]);
	    	    } else if(algorithm.equalsIgnoreCase(strings[15])) {
	    		privSig = 
	    		    Signature.getInstance(strings[17], strings[0]);
	    	    } else if(algorithm.equalsIgnoreCase(strings[18])) {   
	    		privSig = 
	    		    Signature.getInstance(strings[16], strings[0]);
	    	    }	    	    
	    	    try {
	    		privSig.initSign(privKey);
	    		privSig.update(PKCS12KeyStoreS.signatureChallenge);
	    		byte[] sig = privSig.sign();	
	    		privSig.initVerify(certs[i].getPublicKey());
	    		privSig.update(PKCS12KeyStoreS.signatureChallenge);
	    		if(privSig.verify(sig)) {
			    certIndex = i;
			    done = true;
			    certificate = certs[certIndex];
	    		}
	    	    } catch (Exception ex) {
		    }
		}
		if(certIndex == -1)
		    return null;
		try {
		    /* A self-signed certificate is a chain of its own */
		    certificate.verify(certificate.getPublicKey());
		    return new Certificate[] { certificate };
		} 
		catch (Exception eb) {
		    boolean selfSignedCert = false;
		    int index = 0;
		    java.security.cert.Certificate cert = 
			certificate;
		    Vector newCertList = new Vector();
		    newCertList.addElement(certificate);
		    Principal issuer = ((X509Certificate)cert).getIssuerDN();
		    while(selfSignedCert==false && index < certs.length) {
			Principal subject = ((X509Certificate)certs[index]).getSubjectDN();
			if(subject.equals(issuer) && !newCertList.contains(certs[index])) {
			    newCertList.addElement(certs[index]);
			    issuer = ((X509Certificate)certs[index]).getIssuerDN();
			    if(subject.equals(issuer)) {
			        selfSignedCert = true;
			    }
			    index = -1;
			}
			index++;
		    }
		    Certificate[] newCerts = new Certificate[newCertList.size()];
		    for(int i = 0;i < newCerts.length; i++) {
			newCerts[i] = (Certificate)newCertList.elementAt(i);  
		    }
		    newCertList.removeAllElements();
		    return newCerts; 
		}
    }

	/* Converts a string to chars, masking single-character strings */
	private static char[] xorStringToChars(String tempStr) {
		char[] tempChar = tempStr.toCharArray();
		if (tempChar.length < 2) {
			tempChar[0] ^= 60;
		}	
		return tempChar;
	}

	/* This routine returns a string from char arrays */
	private static String xorCharsToString(char[] tempChar) {
		for (int i = 0, length = tempChar.length; i < length; i++) {
			switch(i % 5) {
			case 0: tempChar[i] ^= 42;break;
			case 1: tempChar[i] ^= 69;break;
			case 2: tempChar[i] ^= 10;break;
			case 3: tempChar[i] ^= 52;break;
			default: tempChar[i] ^= 60;
			}
		}
		return (new String(tempChar)).intern();
	}

    /** A private key stored under a friendly name, as EncryptedPrivateKeyInfo bytes, with its chain. */
    static final class FriendlyKeyEntry {
        byte[] encryptedKey;
        Certificate[] chain;

        FriendlyKeyEntry(PKCS12KeyStoreS store) {
        }
    }

    /** A private key loaded without a friendly name, as EncryptedPrivateKeyInfo bytes, with its chain. */
    static final class KeyEntry {
        byte[] encryptedKey;
        Certificate[] chain;

        KeyEntry(PKCS12KeyStoreS store) {
        }
    }

    /** A certificate stored under a friendly name. */
    static final class NamedCertEntry {
        Certificate certificate;

        NamedCertEntry(PKCS12KeyStoreS store) {
        }
    }

    /** A certificate loaded without a friendly name. */
    static final class CertEntry {
        Certificate certificate;

        CertEntry(PKCS12KeyStoreS store) {
        }
    }
}
