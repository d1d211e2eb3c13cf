/*
 * Implements a keystore service provider that keeps private-key and trusted-certificate entries in
 * an in-memory Hashtable keyed by alias, and looks them up case-insensitively through findEntry.
 * Private key entries hold key bytes wrapped by KeyProtector2 together with a certificate chain,
 * while trusted entries hold a single certificate. The setters check the alias and, when an alias
 * already exists, run validateKeyEntry; a replaced or deleted entry that carries a certOwner is
 * moved into backupEntries. engineStore writes the backups and then the live entries through an
 * ObjectOutputStream and appends a password-keyed digest. engineLoad reads a typed binary record
 * stream, rebuilds certificates with CertificateFactory instances and, when a password is given,
 * compares a trailing digest.
 */
package com.ibm.crypto.provider;

import com.ibm.misc.Debug;
import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.DigestInputStream;
import java.security.DigestOutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.crypto.SecretKey;

//*******************************************************************
// Class for the RACF keystore implementation
//*******************************************************************
public final class JceRACFKeyStore extends KeyStoreSpi
{
    // ***************************************************
	// private class variables
    // ***************************************************
    private static final int MAGIC_NUMBER = -825308465;
    /**
     * engineStore always writes VERSION_1 into the header, while engineLoad accepts either
     * VERSION_1 or VERSION_2; VERSION_2 only changes how certificate types are read.
     */
    private static final int VERSION_1 = 1;
    private static final int VERSION_2 = 2;
    /**
     * The first object engineStore writes, ahead of the magic number and the version.
     */
    private static final String identifier;

    /**
     * Trace calls are guarded by null checks, so tracing is skipped whenever this is null;
     * className and the MSGS entries passed with it name the traced method.
     */
    private static Debug debug;
    private static String className;

    /**
     * Live entries: each value is either a PrivateKeyEntryRACF or a TrustedCertEntryRACF, keyed by
     * the alias as it was spelled when stored. Writers synchronize on this table.
     */
    private Hashtable<String,Object> entries    = new Hashtable<String,Object>();
    /**
     * Entries that were replaced or deleted while holding a non-null certOwner. engineStore writes
     * them before the live entries, and nothing in this class removes them.
     */
    private Hashtable<String,Object> backupEntries = new Hashtable<String,Object>();

    // encoded messages, trace method names and algorithm names
    private static final String[] MSGS;

    static
    {
        // Each string passes through prepare and then decode at class initialisation, so MSGS,
        // identifier, debug and className are ready before any instance method runs.
        identifier = decode(prepare(""));
        MSGS = new String[] {
            decode(prepare("")), // 0
            decode(prepare("")), // 1
            decode(prepare("")), // 2
            decode(prepare("")), // 3
            decode(prepare("")), // 4
            decode(prepare("")), // 5
            decode(prepare("")), // 6
            decode(prepare("")), // 7
            decode(prepare("")), // 8
            decode(prepare("")), // 9
            decode(prepare("")), // 10
            decode(prepare("")), // 11
            decode(prepare("")), // 12
            decode(prepare("")), // 13
            decode(prepare("")), // 14
            decode(prepare("")), // 15
            decode(prepare("")), // 16
            decode(prepare("")), // 17
            decode(prepare("")), // 18
            decode(prepare("")), // 19
            decode(prepare("")), // 20
            decode(prepare("")), // 21
            decode(prepare("")), // 22
            decode(prepare("")), // 23
            decode(prepare("")), // 24
            decode(prepare("")), // 25
            decode(prepare("")), // 26
            decode(prepare("")), // 27
            decode(prepare("")), // 28
            decode(prepare("")), // 29
            decode(prepare("")), // 30
            decode(prepare("")), // 31
            decode(prepare("")), // 32
            decode(prepare("")), // 33
            decode(prepare("")), // 34
            decode(prepare("")), // 35
            decode(prepare("")), // 36
            decode(prepare("")), // 37
            decode(prepare("")), // 38
            decode(prepare("")), // 39
            decode(prepare("")), // 40
            decode(prepare("")), // 41
            decode(prepare("")), // 42
            decode(prepare("")), // 43
            decode(prepare("")), // 44
            decode(prepare("")), // 45
            decode(prepare("")), // 46
            decode(prepare("")), // 47
            decode(prepare("")), // 48
            decode(prepare("")), // 49
            decode(prepare("")), // 50
            decode(prepare("")), // 51
            decode(prepare("")), // 52
            decode(prepare("")), // 53
            decode(prepare("")), // 54
            decode(prepare("")), // 55
            decode(prepare("")), // 56
            decode(prepare("")), // 57
            decode(prepare("")), // 58
            decode(prepare("")), // 59
            decode(prepare("")), // 60
            decode(prepare("")), // 61
            decode(prepare("")), // 62
            decode(prepare("")), // 63
            decode(prepare("")), // 64
            decode(prepare("")), // 65
            decode(prepare("")), // 66
            decode(prepare("")), // 67
            decode(prepare("")), // 68
            decode(prepare(""))  // 69
        };
        // Obtains the trace object after MSGS is filled, because the engine methods index MSGS
        // only when debug is non-null.
        debug = Debug.getInstance(decode(prepare("")));
        className = decode(prepare(""));
    }

    //****************************************************************
	// Returns the private key associated with the given alias, using
	// the given password to recover it. Returns null for unknown
	// aliases and trusted certificate entries.
	//****************************************************************
    public Key
        engineGetKey(String alias, char[] password)
            throws NoSuchAlgorithmException, UnrecoverableKeyException
    {
        if (debug != null)
        {
			Object[] args = new Object[] {alias, password};
            debug.entry(16384L, className, MSGS[38], args);
        }
        if (alias == null)
        {
            IllegalArgumentException t = new IllegalArgumentException(MSGS[2]);
            if (debug != null)
            {
			debug.exception(16384L, className, MSGS[38], t);
                debug.exit(16384L, className, MSGS[38]);
            }
            throw t;
        }
        KeyProtector2 prot;
        Key key = null;
        // A null password falls back to the fixed characters of MSGS[37]; engineSetKeyEntry uses
        // the same fallback, so a key stored with a null password can be read back with a null
        // password.
        char[] p = (password==null) ? MSGS[37].toCharArray() : password;
		// findEntry also matches aliases that differ only in case, so looking up "mykey" finds an
		// entry stored as "MyKey".
		Object entry = findEntry(alias);
		if ((entry == null) || (entry instanceof TrustedCertEntryRACF))
        {
			// only private key entries hold a key
			return null;
        }
        else
        {
		    // The protector is built from the chosen password and is used only to unwrap; a wrong
		    // password surfaces from unwrapPrivateKey, not here.
		    prot = new KeyProtector2(p);
		    if (entry instanceof PrivateKeyEntryRACF)
		    {
                byte [] protectedKey = ((PrivateKeyEntryRACF)entry).protectedKey;
                EncryptedPrivateKeyInfo encryptInfo;
                try
                {
                    encryptInfo = new EncryptedPrivateKeyInfo(protectedKey);
                }
                catch (IOException e)
                {
                    // Error parsing EncryptedPrivateKeyInfo
                    throw new UnrecoverableKeyException(MSGS[39]);
                }
		        // The stored bytes are first parsed as an EncryptedPrivateKeyInfo; a parse failure
		        // is turned into UnrecoverableKeyException above, so callers see one exception
		        // type for unreadable key data.
		        key  = prot.unwrapPrivateKey(encryptInfo);
		    }
		}
        if (debug != null) debug.exit(16384L, className, MSGS[38], key);
		return key;
	}

    // ****************************************************************
	// Returns the certificate chain associated with the given alias. The
	// certificate chain must have been associated with the alias by a
	// call to setKeyEntry, or by a call to setEntry with a
	// PrivateKeyEntry.
	// note: chain will be null if cert does not exist
	// ****************************************************************
	//returns a interface Certificate type of array
    public Certificate[]
        engineGetCertificateChain(String alias)
	{
        if (debug != null) debug.entry(16384L,className,MSGS[45],alias);
		if (alias == null)
		{
		    IllegalArgumentException t = new IllegalArgumentException(MSGS[2]);
		    if (debug != null)
			{
				debug.exception(16384L,className,MSGS[45],t);
				debug.exit(16384L,className,MSGS[45]);
			}
			throw t;
		}
		Certificate[] chain = null;
		Object entry = findEntry(alias);
		if (entry != null)
		{
            // only private key entry has an associating certificate chain
            // NOTE: trusted cert-entry will return null
            if (entry instanceof PrivateKeyEntryRACF)
		    {
				if (((PrivateKeyEntryRACF) entry).chain != null)
			    {
		            // Cloning returns a new array, so a caller who replaces elements of the result
		            // leaves the stored chain unchanged.
		            chain = ((PrivateKeyEntryRACF) entry).
                                                chain.clone();
                }
            }
        }
        if (debug != null) debug.exit(16384L,className,MSGS[45],chain);
		return chain;
	}

    // ****************************************************************
	// Returns the certificate associated with the given alias.
	// If the given alias name identifies a trusted certificate entry,
	// its certificate is returned. If the given alias name identifies
	// a private key entry, the first certificate in the associated
	// certificate chain is returned.
	// ****************************************************************
	//return an interface Certificate type
    public Certificate
        engineGetCertificate(String alias)
	{
        if (debug != null) debug.entry(16384L,className,MSGS[50],alias);
		if (alias == null)
		{
		    IllegalArgumentException t = new IllegalArgumentException(MSGS[2]);
		    if (debug != null)
			{
				debug.exception(16384L,className,MSGS[50],t);
                debug.exit(16384L,className,MSGS[50]);
			}
			throw t;
		}
		Certificate cert = null;
		Object entry = findEntry(alias);
		if (entry != null)
		{
            // trusted cert entry
            if (entry instanceof TrustedCertEntryRACF)
		    {
                cert = ((TrustedCertEntryRACF) entry).cert;
			}
            else
            {
                // private key entry
                if (entry instanceof PrivateKeyEntryRACF)
            	{
				    if (((PrivateKeyEntryRACF) entry).chain != null)
				    {
		                cert = ((PrivateKeyEntryRACF) entry).chain[0];
                    }
                }
            }
        }
        if (debug != null) debug.exit(16384L,className,MSGS[50],cert);
		return cert;
	}

	// ****************************************************************
	// Returns the creation date of the entry identified by the given alias.
	// ****************************************************************
	//return Date
    public Date
		engineGetCreationDate(String alias)
	{
		if (debug != null) debug.entry(16384L,className,MSGS[59],alias);
        if (alias == null)
        {
            IllegalArgumentException t = new IllegalArgumentException(MSGS[2]);
            if (debug != null)
            {
                debug.exception(16384L,className,MSGS[59],t);
                debug.exit(16384L,className,MSGS[59]);
            }
            throw t;
        }
		Date d = null;
		Object entry = findEntry(alias);
		if (entry != null)
		{
			// trusted cert entry
			if (entry instanceof TrustedCertEntryRACF)
			    d = new Date(((TrustedCertEntryRACF) entry).date.getTime());
            //private key entry
            else if (entry instanceof PrivateKeyEntryRACF)
				d = new Date(((PrivateKeyEntryRACF) entry).date.getTime());
		}
		if (debug != null) debug.exit(16384L,className,MSGS[59],d);
		return d;
	}

	// ****************************************************************
	// Saves a keystore entry under the given alias. An existing entry
	// is validated against the new one first.
	// ****************************************************************
    public void
        engineSetEntry(String alias, KeyStore.Entry entry,
                       KeyStore.ProtectionParameter protParam)
            throws KeyStoreException
    {
        if (debug != null)
        {
            Object[] args = new Object[] {alias, entry, protParam};
            debug.entry(16384L,className,MSGS[47],args);
        }
        checkAlias(alias);
        // For an existing alias, the key and leaf certificate are pulled out of the new entry so
        // validateKeyEntry can check that the replacement keeps the same kind of entry and holds a
        // valid certificate. Entry types other than these two pass null for both, which
        // validateKeyEntry rejects on the null certificate.
        if (engineContainsAlias(alias))
        {
            PrivateKey key = null;
            Certificate cert = null;
            if (entry instanceof KeyStore.TrustedCertificateEntry)
            {
                cert = ((KeyStore.TrustedCertificateEntry) entry).getTrustedCertificate();
            }
            else if (entry instanceof KeyStore.PrivateKeyEntry)
            {
                key = ((KeyStore.PrivateKeyEntry) entry).getPrivateKey();
                cert = ((KeyStore.PrivateKeyEntry) entry).getCertificate();
            }
            validateKeyEntry(alias, key, cert, MSGS[46]);
        }
        // KeyStoreSpi's default implementation dispatches to engineSetKeyEntry or
        // engineSetCertificateEntry, which check the alias and validate again before storing.
        super.engineSetEntry(alias, entry, protParam);
        if (debug != null) debug.exit(16384L,className,MSGS[47]);
    }

	// ****************************************************************
	// Assigns the given private key to the given alias, protecting it
	// with the given password.
	// If the given key is of type java.security.PrivateKey, the key
    // must be accompanied by a certificate chain certifying the
    // corresponding public key.
    // If alias already exists, that entry will be overridden
	// ****************************************************************
    public void
        engineSetKeyEntry(String alias, Key key,
                          char[] password,
                          Certificate[] chain)
            throws KeyStoreException
	{
        if (debug != null)
        {
			Object[] args = new Object[] {alias, key, password, chain};
            debug.entry(16384L,className,MSGS[48],args);
        }
        // Secret keys are rejected before the alias is even checked, so a SecretKey with a bad
        // alias reports the unsupported-key message.
        if (key instanceof SecretKey)
        {
            //does not support secret key
			IllegalArgumentException t = new IllegalArgumentException(MSGS[68]);
			if (debug != null)
				{
			debug.exception(16384L,className,MSGS[48],t);
                debug.exit(16384L,className,MSGS[48]);
			}
            throw t;
        }
		checkAlias(alias);
        if (chain == null)
        {
        	IllegalArgumentException t = new IllegalArgumentException(MSGS[67]);
        	if (debug != null)
        	{
        		debug.exception(16384L,className,MSGS[48], t);
        		debug.exit(16384L,className,MSGS[48]);
        	}
        	throw t;
        }
 		if (chain.length == 0)
		{
			IllegalArgumentException t = new IllegalArgumentException(MSGS[64]);
			if (debug != null)
			{
			debug.exception(16384L,className,MSGS[48],t);
                debug.exit(16384L,className,MSGS[48]);
			}
			throw t;
		}
		if (key == null)
		{
			IllegalArgumentException t = new IllegalArgumentException(MSGS[66]);
			if (debug != null)
			{
			debug.exception(16384L,className,MSGS[48],t);
                debug.exit(16384L,className,MSGS[48]);
			}
			throw t;
		}
        // if password is null, then we need to make it the default key mask
        char[] p = (password == null) ? MSGS[37].toCharArray() : password;

        // if alias exist, then validate as an add on an existing entry, we need
        // the cert to be valid as well
        if (engineContainsAlias(alias) == true)
            validateKeyEntry(alias, (PrivateKey)key, chain[0], MSGS[69]);
		// Stays null only if no branch below assigns it; the RSA and EC branch returns a populated
		// entry or throws.
		PrivateKeyEntryRACF entry = null;
        Object realEntry;
        synchronized (entries)
        {
			// Only the RSA, RSA CRT and EC private key types named here are wrapped and stored; a
			// DSA key gets its own KeyStoreException message (MSGS[65]) and any other key type
			// gets MSGS[63].
			if (((key instanceof RSAPrivateKey) ||
            	 (key instanceof RSAPrivateCrtKey) ||
            	 (key instanceof ECPrivateKey)
				) == true)
            	entry = createPrivateKeyEntry(alias, key, p, chain);
            else
            if ((key instanceof DSAPrivateKey) == true)
            {
            	KeyStoreException t = new KeyStoreException(MSGS[65]);
            	if (debug != null)
            	{
            		debug.exception(16384L,className,MSGS[48],t);
            		debug.exit(16384L,className,MSGS[48]);
            	}
            	throw t;
            }
            else
            {
            	KeyStoreException t = new KeyStoreException(MSGS[63]);
            	if (debug != null)
            	{
            		debug.exception(16384L,className,MSGS[48],t);
            		debug.exit(16384L,className,MSGS[48]);
            	}
            	throw t;
            }
            if (entry != null)
            {
			String certOwner = null;
			// The existing entry is found case-insensitively, so storing "mykey" over "MyKey"
			// replaces that entry instead of adding a second one.
			realEntry = findEntry(alias);
            if (realEntry != null)
            {
               	if (realEntry instanceof TrustedCertEntryRACF)
               	{
                 		// backup this entry
                 		certOwner =
					((TrustedCertEntryRACF) realEntry).certOwner;
				}
                else
				{
					if (realEntry instanceof PrivateKeyEntryRACF)
					{
                 			certOwner =
						((PrivateKeyEntryRACF) realEntry).certOwner;
					}
				}
				// Only entries read by engineLoad have a non-null certOwner (entries created here
				// set it to null), so only loaded entries are kept in backupEntries when
				// overwritten.
				if (certOwner != null)
				{
				   	backupEntries.put(alias, realEntry); // backup entry
				}
				// Removal goes by value, because the stored key may be spelled differently from
				// the alias passed in; put alone would leave the old spelling behind.
				entries.values().remove(realEntry); // its alias may differ in case
            }
			// The new entry is stored under the caller's spelling of the alias, which becomes the
			// name engineAliases returns.
			entries.put(alias, entry);
        }
        }
		if (debug != null) debug.exit(16384L,className,MSGS[48]);
    }

	// ****************************************************************
	// throws KeyStoreException
	// keystore does not support this method
	// ****************************************************************
	public void
        engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
            throws KeyStoreException
    {
        if (debug != null)
        {
			Object[] args = new Object[] {alias, key, chain};
            debug.entry(16384L,className,MSGS[48],args);
        }
        KeyStoreException t = new KeyStoreException(MSGS[49]);
		if (debug != null)
		{
			debug.exception(16384L,className,MSGS[48],t);
            debug.exit(16384L,className,MSGS[48]);
		}
  		throw t;
    }

	// ****************************************************************
	// Assigns the given certificate to the given alias.
	// If the given alias already exists, then that entry is override
	// ****************************************************************
    public void
        engineSetCertificateEntry(String alias, Certificate cert)
            throws KeyStoreException
    {
        if (debug != null)
        {
            debug.entry(16384L,className,MSGS[11],alias,cert);
        }
		// Validation, lookup, backup and replacement run under one lock on entries, so no other
		// writer can change the alias between the check and the put.
		synchronized(entries)
		{
	        checkAlias(alias);
            // For an existing alias, validateKeyEntry runs before the null check below, so a null
            // certificate for an existing alias fails there with a KeyStoreException; for a new
            // alias it fails with IllegalArgumentException.
            if (engineContainsAlias(alias) == true)
                validateKeyEntry(alias, null, cert, MSGS[10]);

            if (cert == null)
            {
                IllegalArgumentException t = new IllegalArgumentException(MSGS[7]);
                if (debug != null)
                {
                    debug.exception(16384L,className,MSGS[9],t);
                    debug.exit(16384L,className,MSGS[9]);
                }
                throw t;
            }
		    Object entry = findEntry(alias);
		    // A private key entry cannot be overwritten by a certificate entry; it must be deleted
		    // first.
		    if ((entry != null) && !(entry instanceof TrustedCertEntryRACF))
		    {
			    KeyStoreException t = new KeyStoreException(MSGS[8]);
					if (debug != null)
				{
				    debug.exception(16384L,className,MSGS[9],t);
                    debug.exit(16384L,className,MSGS[9]);
             	}
                throw t;
		    }
		    TrustedCertEntryRACF e = new TrustedCertEntryRACF();
		    e.alias = new String(alias);
   		    e.certOwner = null;  // optional, we don't use
		    e.date  = new Date(); // sets the time of creation
		    e.cert  = cert;
            // The cast holds because any non-null entry that is not a TrustedCertEntryRACF was
            // rejected above.
            if (entry != null && ((TrustedCertEntryRACF) entry).certOwner != null)
               	backupEntries.put(alias, entry); // backup entry
		    entries.values().remove(entry); // its alias may differ in case
		    entries.put(alias, e);
        }
		if (debug != null) debug.exit(16384L,className,MSGS[9]);
	}

    // ****************************************************************
	//remove an entry in this keystore
	// ****************************************************************
    public void
        engineDeleteEntry(String alias)
            throws KeyStoreException
    {
        if (debug != null) debug.entry(16384L,className,MSGS[12],alias);
        if (alias == null)
        {
            IllegalArgumentException t = new IllegalArgumentException(MSGS[2]);
            if (debug != null)
            {
                debug.exception(16384L,className,MSGS[12],t);
                debug.exit(16384L,className,MSGS[12]);
            }
            throw t;
        }
		synchronized(entries)
		{
			String certOwner = null;
        	// A null alias is rejected above, but no length check is made here; an unknown alias
        	// is silently ignored. Matching is case-insensitive, and removal goes by value for the
        	// same reason as in engineSetKeyEntry.
        	Object entry = findEntry(alias);
			if (entry != null)
			{
               	if (entry instanceof TrustedCertEntryRACF)
               	{
                 		// backup this entry
                 		certOwner =
					((TrustedCertEntryRACF) entry).certOwner;
				}
                else
				{
					if (entry instanceof PrivateKeyEntryRACF)
					{
                 			certOwner =
						((PrivateKeyEntryRACF) entry).certOwner;
					}
				}
				if (certOwner != null)
				{
					backupEntries.put(alias, entry); // backup entries
				}
               	entries.values().remove(entry);
			}
        }
		if (debug != null) debug.exit(16384L,className,MSGS[12]);
    }

	// ****************************************************************
	//returns a java.util.Enumeration type
	// ****************************************************************
    public Enumeration<String>
        engineAliases()
	{
        if (debug != null)
        {
            debug.entry(16384L,className,MSGS[6]);
 			debug.exit(16384L,className,MSGS[6],entries.keys());
        }
		// The enumeration is taken from the live table, so it reflects the keys at the time it is
		// read.
		return entries.keys();
    }

	// ****************************************************************
	// Checks to see if the alias is in the keystore
	// ****************************************************************
    public boolean
        engineContainsAlias(String alias)
	{
        if (debug != null) debug.entry(16384L,className,MSGS[13],alias);
        if (alias == null)
        {
            IllegalArgumentException t = new IllegalArgumentException(MSGS[2]);
            if (debug != null)
            {
                debug.exception(16384L,className,MSGS[13],t);
                debug.exit(16384L,className,MSGS[13]);
            }
            throw t;
        }
		boolean found = false;
		Object entry = findEntry(alias);
		if (entry != null)
		    found = true;
		if (debug != null)
		{
			debug.exit(16384L,className,MSGS[13],new Boolean(found));
		}
		return found;
	}
    // ****************************************************************
    // Checks the number of keystore entries
    // ****************************************************************
    public int
        engineSize()
    {
        if (debug != null)
        {
            debug.entry(16384L,className,MSGS[5]);
            debug.exit(16384L,className,MSGS[5],entries.size());
        }
        return entries.size();
    }

	// ****************************************************************
	// Returns true if the entry identified by the given alias is a
	// private key entry, false otherwise
	// ****************************************************************
    public boolean
        engineIsKeyEntry(String alias)
    {
        if (debug != null) debug.entry(16384L,className,MSGS[19],alias);
        if (alias == null)
        {
            IllegalArgumentException t = new IllegalArgumentException(MSGS[2]);
            if (debug != null)
            {
                debug.exception(16384L,className,MSGS[19],t);
                debug.exit(16384L,className,MSGS[19]);
            }
            throw t;
        }
		boolean result = false;
		Object entry = findEntry(alias);
		if (entry != null)
		{
	    	if (entry instanceof PrivateKeyEntryRACF)
            {
    		    result = true;
            }
        }
        if (debug != null) debug.exit(16384L,className,MSGS[19],result);
		return result;
    }

    // ****************************************************************
	// Returns true if the entry identified by the given alias was created
	// by a call to engineSetCertificateEntry, or created by a call to
	// engineSetEntry with a TrustedCertificateEntry
	// ****************************************************************
    public boolean
        engineIsCertificateEntry(String alias)
	{
        if (debug != null) debug.entry(16384L,className,MSGS[62],alias);
        if (alias == null)
        {
			IllegalArgumentException t = new IllegalArgumentException(MSGS[2]);
			if (debug != null)
			{
			debug.exception(16384L,className,MSGS[62],t);
                debug.exit(16384L,className,MSGS[62]);
			}
			throw t;
        }
		boolean result = false;
		Object entry = findEntry(alias);
		if (entry != null)
		{
			if (entry instanceof TrustedCertEntryRACF)
            {
				 result = true;
            }
        }
         if (debug != null) debug.exit(16384L,className,MSGS[62],result);
		 return result;
    }

    // ****************************************************************
	// Given a java.security.cert.Certificate, returns the alias
	// name of the first keystore entry whose data matches it.
	// ****************************************************************
    public String
        engineGetCertificateAlias(Certificate cert)
    {
        if (debug != null) debug.entry(16384L,className,MSGS[0],cert);
		String name = null;

		// iterate through the entries hashtable, find an entry
		// with a matching certificate
		Enumeration e = entries.keys();
		// Hashtable enumeration order is not insertion order, so when several entries hold an
		// equal certificate, the alias returned is whichever the table enumerates first.
		while(e.hasMoreElements())
		{
			name = (String)e.nextElement();
			Object entry = entries.get(name);
            Certificate certificate;
                  if (entry instanceof TrustedCertEntryRACF)
                      certificate = ((TrustedCertEntryRACF) entry).cert;
                  else if (entry instanceof PrivateKeyEntryRACF)
				  {
                      if (((PrivateKeyEntryRACF) entry).chain != null)
                          certificate = ((PrivateKeyEntryRACF)entry).chain[0];
                      else
                          continue;
				  }
                else continue;

                // A null cert never equals a stored certificate, so a null argument walks the
                // whole table and returns null.
                if (certificate.equals(cert))
                {
                    if (debug != null) debug.exit(16384L,className,MSGS[0],name);
					return name;
                }
         }
		if (debug != null) debug.exit(16384L,className,MSGS[0],null);
		return null;
	}

    // ****************************************************************
    // Saves this keyStore to the output stream, protected with
    // the specified pass phrase
    // ****************************************************************
    public void
        engineStore(OutputStream stream, char[] password)
            throws IOException, NoSuchAlgorithmException, CertificateException
    {
        if (debug != null)
        {
            debug.entry(16384L,className,MSGS[61],stream,password);
        }

        if (stream == null)
        {
            IllegalArgumentException t = new IllegalArgumentException(MSGS[60]);
            if (debug != null)
            {
                debug.exception(16384L,className,MSGS[61],t);
                debug.exit(16384L,className,MSGS[61]);
            }
            throw t;
        }
		synchronized(entries)
		{
		    // The caller's array is cloned, so the caller keeps its own copy of the password.
		    char[] p = (password == null) ? MSGS[37].toCharArray() : password.clone();
		    MessageDigest md = createIntegrityDigest(p);
		    // Every byte written through dos, including the ObjectOutputStream header and all
		    // entry objects, is also fed into md, which was already primed with the password and a
		    // fixed string.
		    DigestOutputStream dos = new DigestOutputStream(stream, md);

		    // Walk through the entries hashtable, serialize each entry
			ObjectOutputStream oos;
		    // Constructing the ObjectOutputStream writes its stream header at once, so the header
		    // also becomes part of the digest.
		    oos = new ObjectOutputStream(dos);
		    oos.writeObject(identifier);
		    oos.writeInt(MAGIC_NUMBER);
		    oos.writeInt(VERSION_1);
			oos.writeInt(backupEntries.size());
		    oos.writeInt(entries.size());
			// Both counts come first, then all backup entries, then all live entries, each written
			// with writeObject.
			Enumeration e = backupEntries.keys();
			while(e.hasMoreElements())
			{
				oos.writeObject(backupEntries.get(e.nextElement()));
			}
            e = entries.keys();
            while(e.hasMoreElements())
            {
                oos.writeObject(entries.get(e.nextElement()));
            }

		    // Write the keyed hash which is used to detect tampering with the
		    // keystore (such as deleting or modifying key or certificate entries).
		    oos.flush();
		    // The first flush pushes buffered object bytes through dos into md before digest() is
		    // taken; without it, the digest would miss the tail of the entries.
		    byte[] digest = md.digest();
		    // The digest bytes pass through dos as well, but md.digest() has already been computed
		    // and reset, so they are appended without affecting the stored value. The streams are
		    // left open for the caller.
		    oos.write(digest);
		    oos.flush();
		}
        if (debug != null) debug.exit(16384L,className,MSGS[61]);
    }
    // ****************************************************************
    // Loads the keystore from the given input stream.
	// If the stream is null, nothing is loaded.
    // ****************************************************************
    public void
        engineLoad(InputStream stream, char[] password)
            throws IOException, NoSuchAlgorithmException, CertificateException
    {
        if (debug != null)
        {
            debug.entry(16384L,className,MSGS[55],stream,password);
        }
		synchronized(entries)
		{

        // Load the digest if a password is supplied.
        // The digest is generated using the pass phrase
        MessageDigest md = null;
        CertificateFactory cf = null;
        Hashtable cfs = null;
		// With a null stream, the method returns before entries are cleared, so the current
		// contents stay as they are.
		if (stream == null)
		{
			return;
		}
        DataInputStream dis;
        // Without a password, no digest is set up and the trailing integrity bytes are neither
        // read nor checked.
        if (password != null)
        {
            md = createIntegrityDigest(password);
            dis = new DataInputStream(new DigestInputStream(stream, md));
        } else
            dis = new DataInputStream(stream);

        // set up the new keystore
        int newMagic = dis.readInt();
        int newVersion = dis.readInt();

        // Only the magic number and versions 1 and 2 are accepted. Because the check runs before
        // entries.clear(), a bad header leaves the current entries untouched.
        if ((newMagic != MAGIC_NUMBER) ||
            (newVersion != VERSION_1 && newVersion != VERSION_2))
        {
            throw new IOException(MSGS[54]);
        }
        // Version 1 uses one factory of type MSGS[57], requested first from provider MSGS[41] and
        // from any provider if that one is missing; version 2 reads a type per certificate and
        // caches factories in cfs.
        if (newVersion == VERSION_1)
        {
            // version 1 uses a single certificate factory
            try
            {
                cf = CertificateFactory.getInstance(MSGS[57], MSGS[41]);
            } catch(NoSuchProviderException noSPE)
		    {
                cf = CertificateFactory.getInstance(MSGS[57]);
		    }
        }
        else cfs = new Hashtable(3);

        // From here on, an exception leaves entries holding whatever records were read before the
        // failure.
        entries.clear();

        int counts = dis.readInt(); // how many entries
        for (int i = 0; i < counts; i++)
        {
            // Record type 1 is a private key entry: alias, owner, date, length-prefixed key bytes,
            // then a counted chain of length-prefixed certificates. Type 2 is a trusted entry with
            // one certificate, and any other value aborts the load.
            int type = dis.readInt();
            if (type == 1)
            {
                PrivateKeyEntryRACF entry = new PrivateKeyEntryRACF();

			    String alias = dis.readUTF(); // alias name
				entry.alias     = new String(alias);
                entry.certOwner = new String(dis.readUTF()); // cert owner
                entry.date  = new Date(dis.readLong());

                try
                {
                    // A length read from the stream sizes the array directly; an allocation too
                    // large for memory is reported as an IOException with the error attached.
                    entry.protectedKey = new byte[dis.readInt()];
                } catch (OutOfMemoryError err)
                {
                    throw new IOException(MSGS[52], err);
                }
                dis.readFully(entry.protectedKey);

                try
                {
                    entry.chain = new Certificate[ dis.readInt() ];
                } catch (OutOfMemoryError err)
                {
                    throw new IOException(MSGS[53], err);
                }
                // In version 2 each certificate is preceded by its type name. For example, two
                // certificates of the same type create one factory on the first and reuse the
                // cached one on the second.
                for (int j = 0; j < entry.chain.length; j++)
                {
                   String certType;
                   if (newVersion == VERSION_2)
                   {
                      // read the cert type
                      certType = dis.readUTF(); // cf type
                      // The cache is keyed by the type string exactly as read, so two spellings of
                      // the same type get separate factories.
                      if (cfs.containsKey(certType))
                          cf = (CertificateFactory) cfs.get(certType);
                      else
                      {
                          try
                          {
                            cf = CertificateFactory.getInstance(certType, MSGS[41]);
                          } catch(NoSuchProviderException noSPE)
			              {
                             cf = CertificateFactory.getInstance(certType);
			              }
                         cfs.put(certType, cf);
                      }
                   }
				   byte[] cert;
				   try
                   {
				      cert = new byte[ dis.readInt() ];
                   } catch (OutOfMemoryError err)
                   {
                       throw new IOException(MSGS[58], err);
                   }
				   dis.readFully(cert);
				   ByteArrayInputStream bis = new ByteArrayInputStream(cert);
                   entry.chain[j] = cf.generateCertificate(bis);
				   bis.close();
                }
                entries.put(alias, entry);
            }
            else if (type == 2)
            {
    	        TrustedCertEntryRACF entry = new TrustedCertEntryRACF();
				String alias = dis.readUTF(); // alias name
				entry.alias     = new String(alias);
				entry.certOwner = new String(dis.readUTF()); // cert owner
  				entry.date  = new Date(dis.readLong());
		        String certType;
                if (newVersion == VERSION_2)
                {
                   // read the cert type
                   certType = dis.readUTF(); // cf type
                   if (cfs.containsKey(certType))
                       cf = (CertificateFactory) cfs.get(certType);
                   else
                   {
                       try
                       {
                          cf = CertificateFactory.getInstance(certType, MSGS[41]);
                       } catch(NoSuchProviderException noSPE)
			           {
                          cf = CertificateFactory.getInstance(certType);
			           }
                      cfs.put(certType, cf);
                   }
                }
				byte[] cert;
				try
                {
				    cert    = new byte[ dis.readInt() ];
                } catch (OutOfMemoryError err)
                {
                    throw new IOException(MSGS[58], err);
                }
                dis.readFully(cert);

				ByteArrayInputStream bis = new ByteArrayInputStream(cert);
                entry.cert  = cf.generateCertificate(bis);
				bis.close();

                entries.put(alias, entry);
            }
            else
            {
               throw new IOException(MSGS[56]);
            }
        }

        // The check runs only after every record has been read, because the digest covers all
        // bytes consumed so far through the DigestInputStream.
        if (password != null)
        {
            // Integrity check
            byte[] computed, actual;
            // The digest is taken before the stored bytes are read, so the stored value is not
            // part of it. The comparison reads exactly computed.length bytes and stops at the
            // first byte that differs.
            computed = md.digest();
            actual = new byte[computed.length];
            dis.readFully(actual);
            for (int i = 0; i < computed.length; i++)
            {
                if (computed[i] != actual[i])
                {
                    throw new IOException(MSGS[51]);
                }
            }
        }
		}
        if (debug != null) debug.exit(16384L,className,MSGS[55]);
    }


    // ****************************************************************
    // Creates an integrity checking MessageDigest object
    // ****************************************************************
    private MessageDigest
        createIntegrityDigest(char[] password)
            throws NoSuchAlgorithmException, UnsupportedEncodingException
    {
        if (debug != null) debug.entry(16384L,className,MSGS[44],password);
        MessageDigest md = null;

        try
        {
            // The algorithm MSGS[42] is requested first from provider MSGS[41]; if that provider
            // is absent, any provider offering the algorithm is used.
            md = MessageDigest.getInstance(MSGS[42],MSGS[41]);
        } catch (NoSuchProviderException e)
		{
            md = MessageDigest.getInstance(MSGS[42]);
		}

        // Each char becomes two bytes, high byte first; for example, "ab" (0x0061, 0x0062) becomes
        // 00 61 00 62, so the array is twice the password length.
        byte[] passwdBytes = new byte[password.length * 2];
        for (int i = 0, j = 0; i < password.length; i++)
        {
            passwdBytes[j++] = (byte) (password[i] >> 8);
            passwdBytes[j++] = (byte) password[i];
        }
        md.update(passwdBytes);
        // The byte copy of the password is zeroed once it has been hashed; the caller's char array
        // is left untouched.
        for (int i = 0; i < passwdBytes.length; i++) passwdBytes[i] = 0;
        // After the password, a fixed string MSGS[40], encoded with charset MSGS[43], is added, so
        // the returned digest is already primed and callers only feed the keystore bytes.
        md.update(MSGS[40].getBytes(MSGS[43]));
        if (debug != null) debug.exit(16384L,className,MSGS[44],md);
        return md;
    }

    // ****************************************************************
    // create a private key entry
    // ****************************************************************
	private PrivateKeyEntryRACF
        createPrivateKeyEntry(String alias, Key key,
                                char[] password, Certificate[] chain)
                                    throws KeyStoreException
	{
        if (debug != null)
        {
            Object[] args = new Object[] {alias, key, password, chain};
            debug.entry(16384L,className,MSGS[20],args);
        }

        // Builds a new private key entry that holds the wrapped key and a copy of the chain,
        // stamped with the current time; certOwner stays null, so this entry will not be backed up
        // when it is later replaced.
        KeyProtector2 prot = new KeyProtector2(password);
		PrivateKeyEntryRACF entry = new PrivateKeyEntryRACF();
		entry.alias = new String(alias);
   		entry.certOwner  = null; // optional, we don't use
		entry.date = new Date(); // set the time of creation
		try
		{
		    // Any failure while wrapping, including a ClassCastException for a key that is not a
		    // PrivateKey, is reported as a KeyStoreException that keeps the original as its cause.
		    entry.protectedKey = prot.wrapPrivateKeyMd5((PrivateKey)key);
        } catch (Exception e)
		{
            // general security exception
            KeyStoreException t = new KeyStoreException(MSGS[21],e);
            if (debug != null)
            {
                debug.exception(16384L,className,MSGS[20],e);
                debug.exception(16384L,className,MSGS[20],t);
                debug.exit(16384L,className,MSGS[20]);
            }
            throw t;
		}
        // The chain array is cloned, so later changes to the caller's array do not change the
        // stored chain.
        entry.chain  = chain.clone();
        if (debug != null) debug.exit(16384L,className,MSGS[20],entry);
	    return entry;
	}
    // ****************************************************************
	// validate that alias is not empty and not longer than 32 characters
	// ****************************************************************
	private void
		checkAlias(String alias)
	{
		if (debug != null)
		{
            debug.entry(16384L,className,MSGS[3],alias);
		}
		if (alias == null)
		{
		    IllegalArgumentException t = new IllegalArgumentException(MSGS[2]);
		    if (debug != null)
			{
                debug.exception(16384L,className,MSGS[3],t);
                debug.exit(16384L,className,MSGS[3]);
			}
			throw t;
		}
		// Length counts UTF-16 units: an empty alias is rejected with MSGS[1].
		if (alias.length() < 1)
		{
            IllegalArgumentException t = new IllegalArgumentException(MSGS[1]);
            if (debug != null)
			{
                debug.exception(16384L,className,MSGS[3],t);
                debug.exit(16384L,className,MSGS[3]);
			}
			throw t;
		}
		// 32 units is the limit: a 32-character alias passes and a 33-character alias fails with
		// MSGS[4].
		if (alias.length() > 32)
		{
            IllegalArgumentException t = new IllegalArgumentException(MSGS[4]);
            if (debug != null)
			{
                debug.exception(16384L,className,MSGS[3],t);
                debug.exit(16384L,className,MSGS[3]);
			}
			throw t;
		}
		if (debug != null) debug.exit(16384L,className,MSGS[3]);
	}
    // ****************************************************************
    //validate the alias and certificate, then check if a key exist
    // ****************************************************************
    private void
       validateKeyEntry(String alias, PrivateKey pvtKey,
                        Certificate cert, String opType)
    throws KeyStoreException
    {
         if (debug != null)
         {
             debug.entry(16384L,className,MSGS[22],opType);
             new HexDumpEncoder();
         }
         // Callers invoke this only for an alias that already exists. Checks run in a fixed order:
         // an existing key entry cannot be replaced without a key, an existing certificate entry
         // cannot be replaced with a key, and the certificate must be non-null, then X.509, then
         // currently valid.
         if (
             (true == engineIsKeyEntry(alias)) &&
             (null == pvtKey))
         {
             KeyStoreException t = new KeyStoreException(MSGS[34] + opType + MSGS[33] + MSGS[36]);
             if (debug != null)
             {
                 debug.exception(16384L,className,MSGS[22],t);
                 debug.exit(16384L,className,MSGS[22],MSGS[27]);
             }
             throw t;
         }
         // Together with the previous check, this forces a replacement to be the same kind of
         // entry as the one it replaces.
         if (
             (true == engineIsCertificateEntry(alias)) &&
             (null != pvtKey))
         {
             KeyStoreException t = new KeyStoreException(MSGS[34] + opType + MSGS[33] + MSGS[31]);
             if (debug != null)
             {
                 debug.exception(16384L,className,MSGS[22],t);
                 debug.exit(16384L,className,MSGS[22],MSGS[27]);
             }
             throw t;
         }
         if (null == cert)
         {
             KeyStoreException t = new KeyStoreException(MSGS[34] + opType + MSGS[33] + MSGS[26]);
             if (debug != null)
             {
                 debug.exception(16384L,className,MSGS[22],t);
                 debug.exit(16384L,className,MSGS[22],MSGS[27]);
             }
             throw t;
         }
         // This failure uses MSGS[24] as its prefix, unlike the other KeyStoreExceptions here,
         // which use MSGS[34].
         if (!(cert instanceof X509Certificate))
         {
             KeyStoreException t = new KeyStoreException(MSGS[24] + opType + MSGS[33] + MSGS[32]);
             if (debug != null)
             {
                 debug.exception(16384L,className,MSGS[22],t);
                 debug.exit(16384L,className,MSGS[22],MSGS[27]);
             }
             throw t;
         }
         // The new certificate must be valid right now: an expired one is rejected with a
         // KeyStoreException, and any other validity failure, such as a not-yet-valid certificate,
         // is rethrown as a RuntimeException.
         try
         {
             ((X509Certificate)cert).checkValidity();
         } catch (Exception e)
         {
             if (e instanceof CertificateExpiredException)
             {
                 KeyStoreException t = new KeyStoreException(MSGS[34] + opType + MSGS[33] + MSGS[30]);
                 if (debug != null)
                 {
                     debug.exception(16384L,className,MSGS[22],t);
                     debug.exit(16384L,className,MSGS[22],MSGS[27]);
                 }
                 throw t;
             }
             else
             {
                 RuntimeException t = new RuntimeException(MSGS[23] + opType + "", e);
                 if (debug != null)
                 {
                     debug.exception(16384L,className,MSGS[22],t);
                     debug.exit(16384L,className,MSGS[22],MSGS[35]);
                 }
                 throw t;
             }
         }
         //check that the stored certificate is still valid
         try
         {
             ((X509Certificate)engineGetCertificate(alias)).checkValidity();
         } catch (Exception e)
         {
             // The stored certificate is checked too, so an entry whose certificate has expired
             // cannot be overwritten through the set methods; engineDeleteEntry does no validation
             // and can remove it first.
             if (e instanceof CertificateExpiredException)
             {
                 KeyStoreException t = new KeyStoreException(MSGS[34] + opType + MSGS[33] + MSGS[29]);
                 if (debug != null)
                 {
                     debug.exception(16384L,className,MSGS[22],t);
                     debug.exit(16384L,className,MSGS[22],MSGS[27]);
                 }
                 throw t;
             }
             else
             {
                 // This branch also catches the NullPointerException raised when
                 // engineGetCertificate returns null, for example for a key entry without a chain.
                 RuntimeException t = new RuntimeException(MSGS[25] + opType + "", e);
                 if (debug != null)
                 {
                     debug.exception(16384L,className,MSGS[22],t);
                     debug.exit(16384L,className,MSGS[22],MSGS[27]);
                 }
                 throw t;
             }
         }
        if(debug != null)
             debug.exit(16384L,className,MSGS[22],MSGS[28]);
    }
    // ****************************************************************
	// finds an entry in the entries hashtable which matches the given
    // alias -- even if it doesn't match the case.
	// ****************************************************************
	private Object findEntry(String alias)
	{
        // Callers check for a null alias first, since Hashtable.get throws NullPointerException on
        // a null key.
        if (debug != null) debug.entry(16384L,className,MSGS[18],alias);

		// first try the shortcut
		Object entry = entries.get(alias);
		// if that didn't work, try the slow (aka proper :-)) way
		if (entry == null)
		{
		    // The exact lookup missed, so every key is compared ignoring case, and the first match
		    // in enumeration order wins; this is linear in the number of entries.
		    Enumeration aliases = entries.keys();
		    while (aliases.hasMoreElements())
		    {
			String akey = (String)aliases.nextElement();
                        if (debug != null) debug.text(16384L,className,MSGS[16],akey);
			if (alias.compareToIgnoreCase(akey) == 0)
			{
			    entry = entries.get(akey);
                if (debug != null) debug.exit(16384L,className,MSGS[15],entry);
                return entry;
            }
		    }
		    if (debug != null) debug.exit(16384L,className,MSGS[14],null);
            return null;
		}
        if (debug != null) debug.exit(16384L,className,MSGS[17],entry);
		return entry;
	}

    // ****************************************************************
    // first step of decoding an encoded string
    // ****************************************************************
    private static char[] prepare(String s)
    {
        // An input of two or more characters is returned unchanged; a one-character input has that
        // character XORed with 0x5b before decode runs.
        char[] chars = s.toCharArray();
        if (chars.length < 2)
        {
            chars[0] ^= 0x5b;
        }
        return chars;
    }

    // ****************************************************************
    // second step of decoding an encoded string: xor with a
    // repeating five character key
    // ****************************************************************
    private static String decode(char[] chars)
    {
        // Each character is XORed with a mask picked by its position modulo 5, so positions 0 and
        // 5 share a mask; applying the same XOR twice gives back the input.
        int length = chars.length;
        for (int i = 0; i < length; i++)
        {
            char c = chars[i];
            int mask;
            switch (i % 5)
            {
                case 0:
                    mask = 121;
                    break;
                case 1:
                    mask = 70;
                    break;
                case 2:
                    mask = 67;
                    break;
                case 3:
                    mask = 19;
                    break;
                default:
                    mask = 91;
                    break;
            }
            chars[i] = (char) (c ^ mask);
        }
        // Interning makes equal decoded strings share one instance.
        return new String(chars).intern();
    }
}
