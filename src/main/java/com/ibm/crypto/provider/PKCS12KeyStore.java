package com.ibm.crypto.provider;

import com.ibm.security.pkcs12.PFX;
import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;
import com.ibm.security.pkcs8.PrivateKeyInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

//---------------------------------------------------------------------
// PKCS12KeyStore   - public class PKCS12KeyStore extends KeyStoreSpi.
//---------------------------------------------------------------------
public class PKCS12KeyStore extends KeyStoreSpi
{  
public PKCS12KeyStore ()
{
    super();
}
	  
    // Keys/Certs will go into and come from the following.
    // All lookups are case-insensitive.
private Hashtable entries = new Hashtable ();

private static Date epoch;

    // Test data signed when matching a private key to its certificate.
private static final byte[] verifyData;
	 
/* ------------------------------------------------------------- */ 
/* -- Strings --                                  -------------- */ 
/* ------------------------------------------------------------- */ 
private static final String[] strings;

/* ------------------------------------------------------------- */ 
/* -- Initialization --                           -------------- */ 
/* ------------------------------------------------------------- */ 
static {
    String str[] = new String[17];
    int i = -1;
    int j = 0;
    String s = "";
    do {
		char ac[] = toXorChars(s);
		String s1 = decodeString(ac);
 
		switch (i) {
		case 0:
	    str[j] = s1;
	    j = 2;
	    s = "";
	    i = 1;
	    continue;
 
		case 1:
	    str[j] = s1;
	    j = 3;
	    s = "";
	    i = 2;
	    continue;
 
		case 2:
	    str[j] = s1;
	    j = 4;
	    s = "";
	    i = 3;
	    continue;
 
		case 3:
	    str[j] = s1;
	    j = 5;
	    s = "";
	    i = 4;
	    continue;
 
		case 4:
	    str[j] = s1;
	    j = 6;
	    s = "";
	    i = 5;
	    continue;
 
		case 5:
	    str[j] = s1;
	    j = 7;
	    s = "";
	    i = 6;
	    continue;
 
		case 6:
	    str[j] = s1;
	    j = 8;
	    s = "";
	    i = 7;
	    continue;
 
		case 7:
	    str[j] = s1;
	    j = 9;
	    s = "";
	    i = 8;
	    continue;
 
		case 8:
	    str[j] = s1;
	    j = 10;
	    s = "";
	    i = 9;
	    continue;
 
		case 9:
	    str[j] = s1;
	    j = 11;
	    s = "";
	    i = 10;
	    continue;
 
		case 10:
	    str[j] = s1;
	    j = 12;
	    s = "";
	    i = 11;
	    continue;
 
		case 11:
	    str[j] = s1;
	    j = 13;
	    s = "";
	    i = 12;
	    continue;
 
		case 12:
	    str[j] = s1;
	    j = 14;
	    s = "";
	    i = 13;
	    continue;
 
		case 13:
	    str[j] = s1;
	    j = 15;
	    s = "";
	    i = 14;
	    continue;
 
		case 14:
	    str[j] = s1;
	    j = 16;
	    s = "";
	    i = 15;
	    continue;
 
		case 15:
	    str[j] = s1;
	    strings = str;
	    epoch = new Date(0L);
	    verifyData = decodeString(toXorChars("")).getBytes();
	    break;
 
		default:
	    str[j] = s1;
	    i = 0;
	    j = 1;
	    s = "";
	    continue;
	}
	break;
    } while (true);
} 
private static char[] toXorChars(String s) {
	char[] cs = s.toCharArray();
	if (cs.length < 2)
	    cs[0] = (char) (cs[0] ^ 43);
 
	return cs;
}
private static String decodeString(char[] cs) {
	int i = cs.length;
 
	for (int j = 0; i > j; i = i) {
	    char c = cs[j];
	    char c1 = (char) ((char) ("\u0016\u0001l~+".toCharArray()[j % 5]) ^ c);
 
	    cs[j] = c1;
	    j++;
	}
 
	return (new String(cs)).intern();
}
 
    // returns Key for alias
    // Need to check whether an alias points to certs only to return null.
public Key engineGetKey (String alias, char[] passwd)
	throws NoSuchAlgorithmException, UnrecoverableKeyException
{
    Key retKey = null;
    Object entry = entries.get (alias.toLowerCase ());

    if ((entry != null) && (! (entry instanceof TrustedCertEntry)) &&
						(! (entry instanceof CertOnlyEntry)))
    {
        KeyProtector2 kp = new KeyProtector2 (passwd);

        if (entry instanceof LocalKeyEntry)
	    {
            byte[] slot = ((LocalKeyEntry)entry).keyData;

            EncryptedPrivateKeyInfo epki = null;
	        try 
            {
                epki = new EncryptedPrivateKeyInfo (slot);
            } 
            catch (java.io.IOException x)
            {
                throw new UnrecoverableKeyException (strings[16]);
            }

            retKey = kp.unwrapPrivateKey (epki);
	    }
        else if (entry instanceof ShroudedKeyEntry)
        {
            byte[] slot = ((ShroudedKeyEntry)entry).keyData;

            EncryptedPrivateKeyInfo epki = null;
	        try 
            {
                epki = new EncryptedPrivateKeyInfo (slot);
            } 
            catch (java.io.IOException x)
            {
                throw new UnrecoverableKeyException (strings[16]);
            }

            retKey = kp.unwrapPrivateKey (epki);                    
        }
    }
    return retKey;
}

    // returns array of certs for an alias.
public Certificate[] engineGetCertificateChain (String alias)
{
    Certificate[] certChain = null;
    Object entry = entries.get (alias.toLowerCase ());
    if (entry != null)
    {
        if (entry instanceof LocalKeyEntry)
        {
            if (((LocalKeyEntry)entry).certificateChain != null)
	    {
	        certChain = (((LocalKeyEntry)entry)
                                     .certificateChain.clone ());
            }
	    }
        else if (entry instanceof ShroudedKeyEntry)
        {
	        if (((ShroudedKeyEntry)entry).certificateChain != null)
	        {
	            certChain = (((ShroudedKeyEntry)entry).
                                        certificateChain.clone ());
            }
        }                                                   
    }
    return certChain;
}

    // returns cert for an alias.
public Certificate engineGetCertificate (String alias)
{
    Certificate cRet = null;
    Object entry = entries.get (alias.toLowerCase ());

    if (entry != null)
    {
        if (entry instanceof TrustedCertEntry)
			cRet = ((TrustedCertEntry)entry).certificate;
        else if (entry instanceof CertOnlyEntry)
            cRet = ((CertOnlyEntry)entry).certificate;
        else if (entry instanceof LocalKeyEntry)
        {
            if (((LocalKeyEntry)entry).certificateChain != null)
            {
	            cRet = ((LocalKeyEntry)entry).certificateChain[0];
            }
        }
        else if (entry instanceof ShroudedKeyEntry) 
        {
	        if (((ShroudedKeyEntry)entry).certificateChain != null)
            {
	            cRet = ((ShroudedKeyEntry)entry).certificateChain[0];
	        }
        }
    }
    return cRet;
}

    // returns creation date for an alias.
public Date engineGetCreationDate (String alias)
{
    Date dRet = null;
    Object entry = entries.get (alias.toLowerCase ());
    if (entry != null)
    {
        if (entry instanceof LocalKeyEntry)
        {
            dRet = ((LocalKeyEntry)entry).getDate ();
	    }
        else if (entry instanceof  TrustedCertEntry)
        {
            dRet = ((TrustedCertEntry)entry).getDate ();
        }
        else if (entry instanceof CertOnlyEntry)
        {
            dRet = ((CertOnlyEntry)entry).getDate ();
        }
        else if (entry instanceof ShroudedKeyEntry)
        {
            dRet = ((ShroudedKeyEntry)entry).getDate ();
        }
    }
    if (dRet != null)
    {
        return dRet;
    }
    else
    {
        return new Date (0L);
    }
}

    // Attach a private key and chain to an alias.
    // store as local key box.  Dump existing entry if there is one.
public void engineSetKeyEntry (String alias, Key key, char[] passwd,
									Certificate[] chain)
    throws KeyStoreException
{
    synchronized (entries)
    {
        try
        {
            KeyProtector2 kp = new KeyProtector2 (passwd);

            if (key instanceof java.security.PrivateKey)
            {
                LocalKeyEntry ke = new LocalKeyEntry (this);
                ke.setDate (new Date ());

                ke.keyData = kp.wrapPrivateKeySha ((PrivateKey)key);

		        // Make a copy of cert chain if not null.
		        if (chain != null)
                {
                    ke.certificateChain = chain.clone ();
                }
		        // make sure alias is stored as lowercase.
                entries.put (alias.toLowerCase (), ke);
            }
        }
        catch (Exception x)
        {
            throw new KeyStoreException (x.getMessage ());
        }
    }
}

    // Storing already protected key bytes is not supported; always throws.
public void engineSetKeyEntry (String alias, byte[] key,  Certificate[] chain)
    throws KeyStoreException
{
    throw new KeyStoreException (strings[4]);
}

    // Attach a trusted certificate to an alias.  Upon return of this
    // operation, the alias will identify a certificate entry for this cert.
public void engineSetCertificateEntry (String alias, Certificate c)
        throws KeyStoreException
{
    synchronized (entries)
    {
        // Can't under any circumstances overwrite a localKeyEntry
        Object entry = entries.get (alias.toLowerCase ());
        if ((entry != null) && (entry instanceof LocalKeyEntry))
        {
            // Can't overwrite it.
            throw new KeyStoreException (strings[15]);
        }

        // The new entry will be a TrustedCertEntry.
        TrustedCertEntry tce = new TrustedCertEntry (this);
        tce.certificate = c;

        // make sure alias is stored as lowercase.
        entries.put (alias.toLowerCase (), tce);
    }
}

    /* Remove the entry identified by alias */
public void engineDeleteEntry (String alias) throws KeyStoreException
{
    synchronized (entries)
    {
        entries.remove (alias.toLowerCase ());
    }
}

    // Elements returned in Enumeration are lowercase!!!
public Enumeration engineAliases ()
{
    return entries.keys ();
}

public boolean engineContainsAlias (String alias)
{
	return entries.containsKey (alias.toLowerCase ());
}

public int engineSize ()
{
    return entries.size ();
}

public boolean engineIsKeyEntry (String alias)
{
    boolean bRet = false;
    Object entry = entries.get (alias.toLowerCase ());
    if (entry != null)
    {
        if ((entry instanceof LocalKeyEntry) || (entry instanceof ShroudedKeyEntry))
        {
            bRet = true;
        }
    }
    return bRet;
}

public boolean engineIsCertificateEntry (String alias)
{
    boolean bRet = false;
    Object entry = entries.get (alias.toLowerCase ());

    if (entry != null)
        if ((entry instanceof TrustedCertEntry) || (entry instanceof CertOnlyEntry))
            bRet = true;

        return bRet;
}

// Return an alias, if any, for this certificate.
public String engineGetCertificateAlias (Certificate c)
{
    String sRetAlias = null;
    Enumeration enum1 = entries.keys ();
	
    while ((sRetAlias == null) && enum1.hasMoreElements ())
    {
        String sMayMatch = (String)enum1.nextElement ();
        Object entry = entries.get (sMayMatch);
        Certificate cert;
        if (entry instanceof TrustedCertEntry)
        {
            cert = ((TrustedCertEntry)entry).certificate;
        }
        else if (entry instanceof CertOnlyEntry)
        {
            cert = ((CertOnlyEntry)entry).certificate;
        }
        else if ((entry instanceof LocalKeyEntry) &&
                    (((LocalKeyEntry)entry).certificateChain != null))
        {
            cert = ((LocalKeyEntry)entry).certificateChain[0];
        }
        else if ((entry instanceof ShroudedKeyEntry) &&
                    (((ShroudedKeyEntry)entry).certificateChain != null))
        {
            cert = ((ShroudedKeyEntry)entry).certificateChain[0];
        }
        else
        {
            // entry has no certificate to compare
            continue;
        }
        if (cert.equals (c))
	    {
	        sRetAlias = sMayMatch;
        }
    }
    return (sRetAlias);
}

public void engineStore (OutputStream stream, char[] passwd)
	throws IOException, NoSuchAlgorithmException, CertificateException
{
    synchronized (entries)
    {
        if (passwd == null)
        {
	        throw new IllegalArgumentException(strings[1]);
        }

        // Get time for creating serial numbers.
        long serial = (new Date ()).getTime ();
        try
        {
    	    PFX pfx = new PFX ();
	
	        Enumeration enum1 = entries.keys ();
            String alias = null;
            Object entry = null;
            byte[] bThisSerial = null;
            long tmp;

	        while (enum1.hasMoreElements ())
	        {
	            alias = (String)enum1.nextElement ();
	            entry = entries.get (alias);

	            // Each key entry gives one EncryptedPrivateKeyInfo and its
	            // Certificate[N], each with a local key ID.

	            if (entry instanceof LocalKeyEntry)
	            {
                    tmp = serial++;
                    bThisSerial = (Long.toString (tmp)).getBytes ();

                    // Unwrap the stored key with the given password.
                    KeyProtector2 kp = new KeyProtector2 (passwd);
                    byte[] slot = ((LocalKeyEntry)entry).keyData;

                    EncryptedPrivateKeyInfo epki = new
				EncryptedPrivateKeyInfo (slot);
                
                    kp.unwrapPrivateKey (epki);                    

                    Date date = ((LocalKeyEntry)entry).getDate ();
                    if (date != null)
                    {
                        bThisSerial = (Long.toString
                            (date.getTime ())).getBytes ();
                    }
                    pfx.addShroudedKey (epki, alias, bThisSerial);

                    // Add the chain under the alias with its key ids.
                    Certificate[] ac = ((LocalKeyEntry)entry).certificateChain;
                    if (ac != null)
                    {
                        for (int i = 0; i < ac.length; i++)
                        {
                            pfx.addCertificate (ac[i], alias, bThisSerial);
                            tmp = serial++;
                            bThisSerial = (Long.toString (tmp)).getBytes ();
                        } 
                    }                       
	            }
                else if (entry instanceof ShroudedKeyEntry)
                {
                    tmp = serial++;
                    bThisSerial = (Long.toString (tmp)).getBytes ();

                    // Unwrap the stored key with the given password.
                    KeyProtector2 kp = new KeyProtector2 (passwd);
                    byte[] slot = ((ShroudedKeyEntry)entry).keyData;

                    EncryptedPrivateKeyInfo epki = new
                        EncryptedPrivateKeyInfo (slot);
                
                    kp.unwrapPrivateKey (epki);

                    pfx.addShroudedKey (epki, alias, bThisSerial);
                
                    Certificate[] ac = ((ShroudedKeyEntry)entry).certificateChain;
                    if (ac != null)
                    {
                        for (int i = 0; i < ac.length ; i++)
                        {
                            pfx.addCertificate (ac[i], null, bThisSerial);
                            tmp = serial++;
                            bThisSerial = (Long.toString (tmp)).getBytes ();
                        }
                    }
                }
                else if (entry instanceof TrustedCertEntry)
                {
	                Certificate c = ((TrustedCertEntry)entry).certificate;
                    tmp = serial++;
                    bThisSerial = (Long.toString (tmp)).getBytes ();
                    pfx.addCertificate (c, alias, bThisSerial);                
                }
                else if (entry instanceof CertOnlyEntry)
                {
	                Certificate c = ((CertOnlyEntry)entry).certificate;
                    tmp = serial++;
                    bThisSerial = (Long.toString (tmp)).getBytes ();
                    pfx.addCertificate (c, null, bThisSerial);
                }
	        }

            pfx.protect (strings[2], passwd);

            pfx.encode (stream);
        }
        catch (Exception x)
        {
            throw new IOException (strings[0] + x.getMessage ());
        }
    }
}

public void engineLoad (InputStream stream, char[] passwd)
	throws IOException, NoSuchAlgorithmException, CertificateException
{              
    PrivateKeyInfo[] privKeys = null;
    EncryptedPrivateKeyInfo[] shroudedKeys = null;
	Certificate[] certs = null;
    String[] friendlyNames = null;

	synchronized (entries)
    {
        if (stream == null)
		    return;
	 
	    if (passwd == null)
		    return;

	    byte[] data = stream.readAllBytes ();
	
	    PFX pfx = null;
	    try
	    {
	        pfx = new PFX (data);
	    }
	    catch (IOException x)
	    {
	        throw new IOException (strings[13], x);				
	    }
	
	    // check the MAC.
	    if (!pfx.verifyMac (passwd))
        {
	        throw new IOException (strings[12]);
        }

        // Get the friendlyNames.
        try
        {
            friendlyNames = pfx.getFriendlyNames (passwd);
        }
        catch (Exception x) 
        {
            friendlyNames = null;
        }

        // creation date read from a local key ID
        long creationTime = 0;

        // Certs and keys found under a friendly name.
	    Vector vNamedCerts = new Vector ();
	    Vector vNamedPKeys = new Vector ();
        Vector vNamedSKeys = new Vector ();

        // First certs of the chains attached to stored keys.
        Vector vUseCerts = new Vector ();

	    try
	    {
	        java.security.cert.Certificate[] pfxCerts = pfx.getCertificates (passwd);

            privKeys = pfx.getPrivateKeys (passwd);
            shroudedKeys =  pfx.getShroudedKeys (passwd);

	        // certs = nulls if none - check it.
		    if (pfxCerts != null)
                certs = pfxCerts;
	     }
	     catch (Exception x)
         {
		     throw new IOException (strings[14] + x.getMessage ());
         }

         if(friendlyNames != null)
         {
	         try
	         {
	             for(int i=0;i<friendlyNames.length;i++)
	             {
                     PrivateKeyInfo[] fKeyInfo = pfx.getPrivateKeysByFriendlyName(passwd, friendlyNames[i]);
                     EncryptedPrivateKeyInfo[] fSKeyInfo = pfx.getShroudedKeysByFriendlyName(passwd,friendlyNames[i]);

                     Certificate[] fCerts = pfx.getCertificatesByFriendlyName(passwd, friendlyNames[i]);
                     if (fCerts != null)
		             {
                         for(int j = 0; j < fCerts.length; j++)
		                 {
			                 vNamedCerts.add(fCerts[j]);
                         }
                     }
                     if (fKeyInfo != null)
                     {
			             for(int j = 0; j < fKeyInfo.length; j++)
			                 vNamedPKeys.add(fKeyInfo[j]);
                     }
                     if (fSKeyInfo != null)
                     {
                         for (int j = 0; j < fSKeyInfo.length; j++)
                             vNamedSKeys.add (fSKeyInfo[j]);
                     }
                     if ((fKeyInfo != null) && (fKeyInfo.length != 0))
                     {
                         // Need to reencode the private key.
                         PrivateKey pk = reencodePrivateKey (fKeyInfo[0]);
                         // Chain for the private key
                         Certificate[] fKeyCerts = (certs == null) ? null : buildCertChain (pk, certs);
	        
                         // the local key ID of the key holds its creation date
                         byte[] localKeyId = pfx.getLocalKeyIdOfPrivateKey (new
					     PrivateKeyInfo (pk.getEncoded ()), passwd);
                         creationTime = 0;
			             // convert to corrected long
			             try
			             {
                             creationTime = Long.parseLong (new String(localKeyId));
                         }
                         catch (Exception xx) { }

	                     // make a local key entry
	                     LocalKeyEntry ke = new LocalKeyEntry (this);
	                     ke.setDate (new Date (creationTime));
	
	                     if (fKeyCerts != null)
                         {
	                         ke.certificateChain = fKeyCerts.clone ();
                             vUseCerts.add (ke.certificateChain[0]);
			             }
	                     ke.keyData = new KeyProtector2 (passwd).wrapPrivateKeySha(fKeyInfo[0]);

                         // make sure alias is stored as lowercase.
	                     entries.put (friendlyNames[i].toLowerCase (), ke);
                     }
                     else if ((fSKeyInfo != null) && (fSKeyInfo.length != 0))
                     {
                         PrivateKeyInfo pki = new PrivateKeyInfo (fSKeyInfo[0].decrypt (passwd));
                         PrivateKey pk = reencodePrivateKey (pki);
                         Certificate[] fKeyCerts = (certs == null) ? null : buildCertChain (pk, pfx.getCertificates (passwd));
                         byte[] localKeyId = pfx.getLocalKeyIdOfShroudedKey (fSKeyInfo[0], passwd);
                         creationTime = 0;
	                     // convert to corrected long
	                     try
	                     {
                             creationTime = Long.parseLong (new String (localKeyId));
			             }
	                     catch (Exception xx) { };
	
			             LocalKeyEntry ke = new LocalKeyEntry (this);
			             ke.setDate (new Date (creationTime));

			             if (fKeyCerts != null)
		                 {
			                 ke.certificateChain = fKeyCerts.clone ();
                             vUseCerts.add (ke.certificateChain[0]);
                         }
			             ke.keyData = new KeyProtector2 (passwd).wrapPrivateKeySha (pk);

                         // make sure alias is stored as lowercase.
                         entries.put (friendlyNames[i].toLowerCase (), ke);
                     }
	                 else
                     {
	                     // Should be a certificate entry here!
		                 if ((fCerts != null) && (fCerts.length != 0))
		                 {
		                     // If there is a chain, use its last cert.
			                 TrustedCertEntry tce = new TrustedCertEntry (this);
			                 tce.certificate = fCerts[fCerts.length - 1];
			                 entries.put (friendlyNames[i].toLowerCase(), tce);
    	                 }
	                 }
	             }
             }
             catch (Exception x)
             {
                 throw new IOException (strings[14] + x.getMessage ());
             }
         } // end if (friendlyNames != null)

        // match up the lone keys with standalone certs.

        // Two cases: private keys not by FriendlyName
        if ((privKeys != null) && (privKeys.length != 0))
        {
            if (vNamedPKeys.size () == 0)
            {
	            // no private keys with friendly names.  Deal with the flat list
	            for (int i = 0; i < privKeys.length; i++)
	            {
		            try
		            {
                        PrivateKey pk = reencodePrivateKey (privKeys[i]);
                        // match it with a cert
                        Certificate[] ac = buildCertChain (pk, certs);
                        ShroudedKeyEntry ske = new ShroudedKeyEntry (this);
                        if (ac != null)
		                {
		                    ske.certificateChain = ac.clone ();
                            vUseCerts.add (ske.certificateChain[0]);
		                    ske.keyData = new KeyProtector2 (passwd).wrapPrivateKeySha
                                        (privKeys[i]);
		                    // make sure alias is stored as lowercase.

                            String sAlias = ((X509Certificate)ske.certificateChain[0])
                                .getSerialNumber ().toString ()
                                + ((X509Certificate)ske.certificateChain[0])
                                    .getSubjectDN ().toString () 
                                + ((X509Certificate)ske.certificateChain[0])
                                    .getIssuerDN ().toString ();

                            entries.put (sAlias.toLowerCase (), ske);
                        }
		            }
		            catch (Exception x)
		            {
		                throw new IOException (x.getMessage ());
		            }
	            }
            }
            else
	        {
	            // some private keys are in localEntries
	            if (vNamedPKeys.size () < privKeys.length)
	            {
		            // Build a vector of all privKeys.
		            // remove all those that are in privKeysByFriendlyName.
		            // The remaining keys go into shrouded key entries.
		            Vector allkeys = new Vector ();
		            for (int i = 0; i < privKeys.length; i++)
		                allkeys.add (privKeys[i]);

                    for (Enumeration e = vNamedPKeys.elements ();
							        e.hasMoreElements ();)
                    {
                        PrivateKey pk1 = (PrivateKey)e.nextElement ();
                        for (int i = 0; i < allkeys.size (); i++)
			            {
                            PrivateKey pk2 = (PrivateKey)allkeys.elementAt (i);

                            byte[] abEnc1 = pk1.getEncoded ();
                            byte[] abEnc2 = pk2.getEncoded ();
                            if (bytesEqual (abEnc1, abEnc2))
                            {
                                allkeys.remove (i);
                                i = allkeys.size ();
                            }
                        }
                    }

                    // Now, allkeys contains the only remaining private keys
                    if (allkeys.size () != 0)
                    {
                        // for each one, recreate as a ShroudedKeyEntry
                        for (int i = 0; i < allkeys.size (); i++)
                        {
                            // need to establish keychain, may not have one
				            try
				            {	
                                PrivateKey pk = reencodePrivateKey ((PrivateKey)allkeys.elementAt (i));
                                Certificate[] ac = buildCertChain (pk, certs);
                                ShroudedKeyEntry ske =new ShroudedKeyEntry (this);
                                if (ac != null)
		                        {
		                            ske.certificateChain = ac.clone ();
                                    vUseCerts.add (ske.certificateChain[0]);
                                    ske.keyData = new KeyProtector2 (passwd).wrapPrivateKeySha (pk);

	                                // make sure alias is stored as lowercase.
                                    String sAlias = ((X509Certificate)ske.certificateChain[0])
                                        .getSerialNumber().toString ()
                                        + ((X509Certificate)ske.certificateChain[0])
                                            .getSubjectDN ().toString () 
                                        + ((X509Certificate)ske.certificateChain[0])
                                            .getIssuerDN ().toString ();
                                    entries.put (sAlias.toLowerCase (), ske);
		                        }
				            }
				            catch (Exception xx) { }
                        }
		            }
	            }
            }
        }

        // Two cases: Shrouded Keys not by friendlyname 
	    if ((shroudedKeys != null) && (shroudedKeys.length != 0))
	    {
	        if (vNamedSKeys.size () == 0)
            {
                for (int j = 0; j < shroudedKeys.length; j++)
                {
                    // put into the entries table as a shrouded key.
                    try
                    {
                        PrivateKeyInfo pki =
                            new PrivateKeyInfo (shroudedKeys[j].decrypt (passwd));
                        PrivateKey pk = reencodePrivateKey (pki);

                        // Need to match it with a cert
                        Certificate[] ac = buildCertChain (pk, certs);

                        ShroudedKeyEntry ske = new ShroudedKeyEntry (this);
                        if (ac != null)
                        {
                            ske.certificateChain = ac.clone ();
                            vUseCerts.add (ske.certificateChain[0]);
                            ske.keyData = new KeyProtector2 (passwd).wrapPrivateKeySha (pki);

                            // make sure alias is stored as lowercase.
                            String sAlias = ((X509Certificate)ske.certificateChain[0])
                                .getSerialNumber ().toString ()
                                + ((X509Certificate)ske.certificateChain[0])
                                    .getSubjectDN ().toString ()
                                + ((X509Certificate)ske.certificateChain[0])
                                    .getIssuerDN ().toString ();
                            entries.put (sAlias.toLowerCase (), ske);
                        }
                    }
                    catch (Exception x)
                    {
                        throw new IOException (x.getMessage ());
                    }
                }
            }
            else
            {
                //some shroudedKeyInfo are already in the entries table
                if (vNamedSKeys.size () < shroudedKeys.length)
                {
                    Vector allskeys = new Vector ();
                    for (int i = 0; i < shroudedKeys.length; i++)
                        allskeys.add (shroudedKeys[i]);
                    for (Enumeration e = vNamedSKeys.elements ();
                                e.hasMoreElements ();)
                    {
                        EncryptedPrivateKeyInfo epki1 =
                                            (EncryptedPrivateKeyInfo)e.nextElement ();
                        for (int i = 0; i < allskeys.size (); i++)
                        {
                            EncryptedPrivateKeyInfo epki2 =
                                        (EncryptedPrivateKeyInfo)allskeys.elementAt (i);
                            byte[] abEnc1 = epki1.encode ();
                            byte[] abEnc2 = epki2.encode ();
                            if (bytesEqual (abEnc1, abEnc2))
                            {
                                allskeys.remove (i);
                                i = allskeys.size ();
                            }
                        }
                    }

                    // Now, allskeys contains the only remaining shrouded keys
                    if (allskeys.size () != 0)
                    {
                        // for each one, recreate as a ShroudedKeyEntry
                        for (int i = 0; i < allskeys.size (); i++)
                        {
                            // need to establish keychain, may not have one
				            try
				            {	
                                PrivateKeyInfo pki =
                                        new PrivateKeyInfo (((EncryptedPrivateKeyInfo)
                                                (allskeys.elementAt (i))).decrypt (passwd));
                                PrivateKey pk = reencodePrivateKey (pki);

                                Certificate[] ac = buildCertChain (pk, certs);
                                ShroudedKeyEntry ske =new ShroudedKeyEntry (this);

                                if (ac != null)
                                {
                                    ske.certificateChain = ac.clone ();
                                    vUseCerts.add (ske.certificateChain[0]);
                                    ske.keyData = new KeyProtector2 (passwd).wrapPrivateKeySha(pk);

                                    // make sure alias is stored as lowercase.
                                    String sAlias =
                                        ((X509Certificate)ske.certificateChain[0])
                                            .getSerialNumber ().toString ()
                                                + ((X509Certificate)ske.certificateChain[0])
                                                    .getSubjectDN ().toString ()
                                                + ((X509Certificate)ske.certificateChain[0])
                                                    .getIssuerDN ().toString ();
                                    entries.put (sAlias.toLowerCase (), ske);
                                }
				            }
				            catch (Exception xx)
				            {
				                // ignore
                            }
                        }
                    }
                }
            }
        } // end if shroudedKeys != null

        // Now to deal with the remaining unmatched certs.
        if ((certs != null) && (certs.length != 0))
        {
            if ((vNamedCerts.size () == 0) && (vUseCerts.size () == 0))
            {
                for (int i = 0; i < certs.length ; i++)
                {
		            try
		            {	
                        CertOnlyEntry coe = new CertOnlyEntry (this);
                        coe.certificate = certs[i];

                        String sAlias = ((X509Certificate)coe.certificate)
                                            .getSerialNumber().toString()
                                            + ((X509Certificate)coe.certificate)
                                                .getSubjectDN ().toString ()
                                            + ((X509Certificate)coe.certificate)
                                                .getIssuerDN ().toString ();
                        entries.put (sAlias.toLowerCase (), coe);
				    }
                    catch (Exception x) 
                    {
                        throw new IOException (x.getMessage ());
                    }
                }
            }
            else 
            {
	            // some certs are stored by friendly name or in key chains
                if (vNamedCerts.size () < certs.length)
                {
                    Vector allCerts = new Vector ();
                    for (int i = 0; i < certs.length; i++)
		                allCerts.add (certs[i]);
                    for (Enumeration e = vNamedCerts.elements ();
                                        e.hasMoreElements ();)
                    {
                        Certificate c1 = (Certificate)e.nextElement ();
                        for (int i = 0; i < allCerts.size (); i++)
                        {
                            Certificate c2 = (Certificate)allCerts.elementAt (i);

			                if (((X509Certificate)c1).getSerialNumber ()
				                .compareTo (
                                    (((X509Certificate)c2).getSerialNumber ())) == 0)
                            {
                                byte[] abEnc1 = c1.getEncoded ();
                                byte[] abEnc2 = c2.getEncoded ();
                                if (bytesEqual (abEnc1, abEnc2))
                                {
                                    allCerts.remove (i);
                                    i = allCerts.size ();
                                }
                            }
                        }
                    }
                    if (vUseCerts.size () != 0)
                    {
                        for (Enumeration e = vUseCerts.elements ();
                                            e.hasMoreElements ();)
                        {
                            Certificate c1 = (Certificate)e.nextElement ();
                            for (int i = 0; i < allCerts.size(); i++)
                            {
                                Certificate c2 = (Certificate)allCerts.elementAt (i);
                                if (((X509Certificate)c1).getSerialNumber().
                                    compareTo (
                                        (((X509Certificate)c2).getSerialNumber())) == 0)
                                {
                                    byte[] abEnc1 = c1.getEncoded();
                                    byte[] abEnc2 = c2.getEncoded();
                                    if (bytesEqual (abEnc1, abEnc2)) 
                                    {
                                        allCerts.remove (i);
                                        i = allCerts.size ();
                                    }
                                }
                            }
                        }
                    }
                    // allCerts is the list of certs not yet assigned to any alias
                    if (allCerts.size () != 0)
                    {
		                for (int i = 0; i < allCerts.size (); i++)
		                {
			                CertOnlyEntry coe = new CertOnlyEntry (this);
			                coe.certificate = (Certificate)allCerts.elementAt (i);

	                        // construct an alias, store in entries
                            String sAlias =
                                ((X509Certificate)coe.certificate).getSerialNumber()
					            .toString ()
					            + ((X509Certificate)coe.certificate).getIssuerDN ()
						            .toString ();

                            entries.put (sAlias.toLowerCase (), coe);
                        }
                    }
                }
            }
        }
    }
}

    private PrivateKey reencodePrivateKey (PrivateKey pk) throws Exception
    {
        PKCS8EncodedKeySpec pks = new PKCS8EncodedKeySpec (pk.getEncoded ());
        KeyFactory kf = KeyFactory.getInstance (pk.getAlgorithm(), strings[3]);

        return kf.generatePrivate (pks);
    }

    private boolean bytesEqual (byte[] a, byte[] b)
    {
        if (a.length != b.length)
	        return false;
        for (int i = 0; i < a.length; i++)
        {
            if (a[i] != b[i])
            {
            	return false;
            }
        }
        return true;
    }

    // Construct a certificate chain out of a given cert (that to match a key
    // most likely) and a list of certs.
    private Certificate[] buildCertChain (PrivateKey pk, Certificate[] certs)
		throws Exception
    {
        Signature sig = null;
        boolean bVerified = false;
        int i = 0;
        Certificate keyCert = null;

        // Order of chain starts connecting to the private key, which must have
        // the same public key as the top of the cert chain.
        String sAlg = pk.getAlgorithm ();
        for (; !bVerified && (i < certs.length); i++)
        {
            // Pick a signature algorithm matching the key type.
            if (sAlg.equalsIgnoreCase (strings[9]) || 
						sAlg.equalsIgnoreCase (strings[6]))
            {
                sig = Signature.getInstance (strings[11], strings[3]);
            }
            else if (sAlg.equalsIgnoreCase (strings[8]))
            {
                sig = Signature.getInstance (strings[7], strings[3]);
            }
            else if (sAlg.equalsIgnoreCase (strings[5]))
            {
                sig = Signature.getInstance (strings[10], strings[3]);
            }

            // Sign test data with the key and verify it with the
            // certificate's public key.
            try
            {
                sig.initSign (pk);
                sig.update (verifyData);
                byte[] signature = sig.sign ();

                sig.initVerify (certs[i].getPublicKey ());
                sig.update (verifyData);
                if (sig.verify (signature))
                {
                    bVerified = true;
                    keyCert = certs[i];
                }
            }
            catch (Exception x) { }
        }
        if (!bVerified)
            return null;

        // at this point, keyCert should be the certificate for the private key.
        // If keyCert is self signed it is the whole chain; otherwise build the
        // chain from its issuers in certs.
        try
        {
            keyCert.verify (keyCert.getPublicKey ());
            return (new Certificate[] { keyCert });
        }
        catch (Exception e)
        {
            // locate the chain of things.
            Certificate cLast = keyCert;
            boolean bRootCA = false;

            Vector chain = new Vector ();
            chain.addElement (keyCert);

            Principal issuer = ((X509Certificate)cLast).
                               getIssuerDN ();

            for (int nLoop = 0; (!bRootCA) && (nLoop < certs.length); nLoop++)
            {
                Principal subject = ((X509Certificate)certs[nLoop]).
                                                getSubjectDN ();

                // Candidate issuer of the last cert in the chain
                if (subject.equals (issuer) && !chain.contains (certs[nLoop]))
                {
                    try
                    {
                        ((X509Certificate)cLast).verify ((
                            (X509Certificate)certs[nLoop]).
                                getPublicKey ());
                        chain.addElement (certs[nLoop]);
                        cLast = certs[nLoop];
                        issuer = ((X509Certificate)cLast).
                                        getIssuerDN ();

                        // a self signed issuer ends the chain
                        if (subject.equals (issuer))
                        {
                            bRootCA = true;
                        }
	                // restart the search from the first cert.
			                nLoop = -1;
                    }
                    catch (Exception eSign)
                    {
                        // go to next in certs.
                    }
                }
            }

            Certificate[] retChain = new Certificate[chain.size ()];
            for (int x = 0; x < retChain.length; x++)
            {
                retChain[x] = (Certificate)(chain.elementAt (x));
            }
            chain.removeAllElements ();
            return retChain;
        }
    }

    /** A private key set into this store, encrypted, with its creation date and certificate chain. */
    static final class LocalKeyEntry {
        byte[] keyData;
        Certificate[] certificateChain;
        private Date date;

        LocalKeyEntry(PKCS12KeyStore store) {
        }

        Date getDate() {
            return date;
        }

        void setDate(Date date) {
            this.date = date;
        }
    }

    /** A private key loaded without a friendly name, encrypted, with its certificate chain; dated at the epoch. */
    static final class ShroudedKeyEntry {
        byte[] keyData;
        Certificate[] certificateChain;

        ShroudedKeyEntry(PKCS12KeyStore store) {
        }

        Date getDate() {
            return epoch;
        }
    }

    /** A certificate set into this store or loaded under a friendly name; dated at the epoch. */
    static final class TrustedCertEntry {
        Certificate certificate;

        TrustedCertEntry(PKCS12KeyStore store) {
        }

        Date getDate() {
            return epoch;
        }
    }

    /** A certificate loaded without a friendly name; dated at the epoch. */
    static final class CertOnlyEntry {
        Certificate certificate;

        CertOnlyEntry(PKCS12KeyStore store) {
        }

        Date getDate() {
            return epoch;
        }
    }
}
