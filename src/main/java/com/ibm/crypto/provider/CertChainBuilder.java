/*
 * Builds and checks an X.509 certificate path from a target certificate up to a root, using a key
 * store read from a file at construction. validatePath rejects unusable candidate lists and hands
 * off to buildChain, which indexes the candidates by subject name. collectPath then searches
 * depth-first for a signature-linked path that ends in a self-signed certificate. buildChain
 * re-verifies every link and chooses a trust anchor, either from the key store or the self-signed
 * end. The chain and trustAnchor fields hold the outcome of the last successful validatePath call
 * and are read back through getChain and getTrustAnchor.
 */
package com.ibm.crypto.provider;

import com.ibm.misc.Debug;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

class CertChainBuilder
{
	/**
	 * Set to true in the constructor and never changed here; it gates every key-store lookup in
	 * isInKeyStore and buildChain.
	 */
	private boolean useKeyStore;
	/**
	 * Null when the key-store file does not exist, in which case all key-store lookups are
	 * skipped.
	 */
	private KeyStore keyStore;
	private String keyStoreName;
	/**
	 * Holds the ordered path with the target first, excluding its final element (the trust anchor
	 * or the self-signed root).
	 */
	private ArrayList chain; 
    /**
     * Assigned only in buildChain, on paths that do not throw; it is null until a build succeeds.
     */
    private Certificate trustAnchor;	


  private static Debug debugLog;
  private static String className;
  private static final String[] strings;

	
	/**
	 * A missing key-store file is not an error and just leaves keyStore null; any exception while
	 * loading is rethrown as an IOException carrying only the message.
	 */
	CertChainBuilder() throws IOException   
	{
	  if (debugLog != null) { debugLog.entry(16384L, className, strings[8]); }
    this.useKeyStore = true;
    this.keyStore = null;
    this.keyStoreName = null;
    this.chain = null;
    // Starts as an empty list rather than null so that the clear() at the top of validatePath
    // works on the first call.
    this.chain = new ArrayList();
    try
    {
      this.keyStore = loadKeyStore();
    }
    catch (Exception e)
    {
	  if (debugLog != null) { debugLog.exception(16384L, className, strings[8], e); }
      throw new IOException(e.getMessage());
    }
    if (debugLog != null) { debugLog.exit(16384L, className, strings[8]); }

	}
	
	private boolean collectPath(X509Certificate certificate, Vector path, Hashtable bySubject)
	{
	  if (debugLog != null) {
      Object[] args = { certificate, path, bySubject };
      debugLog.entry(16384L, className, strings[10], args);
    }
    Principal subject = certificate.getSubjectDN();
    Principal issuer = certificate.getIssuerDN();
    // Equal subject and issuer names are treated as a root; its signature is not checked here.
    if (subject.equals(issuer))
    {
      path.addElement(certificate);
      if (debugLog != null) { debugLog.exit(16384L, className, strings[10]); }
      return true;
    }
    Vector candidates = (Vector)bySubject.get(issuer);
    // No candidate carries the issuer's name, so this branch is a dead end.
    if (candidates == null)
    {
      return false;
    }
    Enumeration candidateEnum = candidates.elements();
    while (candidateEnum.hasMoreElements())
    {
      X509Certificate issuerCert = (X509Certificate)candidateEnum.nextElement();
      PublicKey issuerKey = issuerCert.getPublicKey();
      try
      {
        // verify throws if issuerKey did not sign certificate; any exception, including an
        // unsupported algorithm, just moves on to the next candidate with the same name.
        certificate.verify(issuerKey);
      }
      catch (Exception e)
      {
        continue;
      }
      if (collectPath(issuerCert, path, bySubject))
      {
        path.addElement(certificate);
        if (debugLog != null) { debugLog.exit(16384L, className, strings[10]); }
        return true;
      }
    }
    if (debugLog != null) { debugLog.exit(16384L, className, strings[10]); }
    return false;
	}
	
	  /**
	   * Clears the previous result first; chain is replaced only after a successful build, so a
	   * failed call leaves it empty.
	   */
	  protected void validatePath(X509Certificate certificate, ArrayList certs)
    throws Exception
  {
    if (debugLog != null) {
      Object[] args = { certificate, certs };
      debugLog.entry(16384L, className, strings[3], args);
    }
    this.chain.clear();

    certs.trimToSize();
    Certificate[] certArray = new Certificate[certs.size()];
    for (int i = 0; i < certs.size(); i++) {
      certArray[i] = ((Certificate)certs.get(i));
    }
    if (certs.isEmpty()) {
      throw new InvalidAlgorithmParameterException(strings[9]);
    }

    // A single candidate that is the target itself and is not self-signed can never reach a root,
    // so it is rejected before any search.
    if ((certs.size() == 1) && (certArray[0].equals(certificate)) && (!isSelfSigned(certificate))) {
      throw new InvalidAlgorithmParameterException(strings[9]);
    }
    buildChain(certificate, certArray);
    if (debugLog != null) debugLog.exit(16384L, className, strings[3]);
  }

  /**
   * Groups candidates by subject name, skipping equal duplicates. Each Vector keeps insertion
   * order, which is the order collectPath tries issuers in.
   */
  private void buildChain(X509Certificate certificate, Certificate[] certs)
    throws Exception
  {
    if (debugLog != null) {
      Object[] args = { certificate, certs };
      debugLog.entry(16384L, className, strings[3], args);
    }
    Hashtable bySubject = new Hashtable();
    for (int i = 0; i < certs.length; i++) {
      Principal subject = ((X509Certificate)certs[i]).getSubjectDN();
      Vector sameSubject = (Vector)bySubject.get(subject);

      if (sameSubject == null)
      {
        sameSubject = new Vector();
        sameSubject.addElement(certs[i]);
      } else if (!sameSubject.contains(certs[i]))
      {
        sameSubject.addElement(certs[i]);
      }
      // Re-putting an existing Vector stores the same object, so this is harmless for names
      // already present.
      bySubject.put(subject, sameSubject);
    }


    Vector path = new Vector();
    if (collectPath(certificate, path, bySubject))
    {
      int k = 0;
      Certificate[] ordered = new Certificate[path.size()];
      // Reverses the root-first path so that ordered[0] is the target; for example, [R, I, T]
      // becomes [T, I, R].
      for (int m = path.size() - 1; m >= 0; m--)
      {
        ordered[k] = ((Certificate)path.elementAt(m));
        if (debugLog != null) { debugLog.text(16384L, className, strings[3], strings[4] + k + strings[2] + ((X509Certificate)ordered[k]).getSubjectDN()); }

        k++;
      }

      // Checks each certificate against the key of the next one up. The last element is not
      // checked against itself, and any failure becomes a CertificateException.
      for (int m = 0; m < ordered.length - 1; m++)
      {
        PublicKey nextKey = ordered[(m + 1)].getPublicKey();
        try
        {
          ordered[m].verify(nextKey);
        }
        catch (Exception e)
        {
          if (debugLog != null) { debugLog.exception(16384L, className, strings[3], e); }

          throw new CertificateException(strings[5] + e.getMessage());
        }
      }
      Certificate last = ordered[(ordered.length - 1)];
      // When the top certificate is not itself a key-store entry, buildChain looks for an entry
      // whose key verifies it. Example: for [T, I, R], if R is absent but was signed by store
      // entry A, ordered becomes [T, I, R, A] and A is the anchor.
      if (!isInKeyStore(last))
      {
        int found = 0;
        Certificate anchor = null;
        // Aliases are tried in the store's enumeration order, and the first certificate that
        // verifies last is taken.
        if ((this.useKeyStore) && (this.keyStore != null))
        {
          Enumeration aliases = this.keyStore.aliases();
          while (aliases.hasMoreElements())
          {
            String alias = (String)aliases.nextElement();
            anchor = this.keyStore.getCertificate(alias);
            if (anchor == null)
              continue;
            try
            {
              last.verify(anchor.getPublicKey());
              found = 1;
              break;
            }
            catch (Exception e)
            {
            }
          }
        }
        if (found != 0)
        {
          Certificate[] extended = new Certificate[ordered.length + 1];
          System.arraycopy(ordered, 0, extended, 0, ordered.length);
          extended[(extended.length - 1)] = anchor;

          ordered = extended;
          this.trustAnchor = anchor;
        }
        // With no store anchor, a self-signed top certificate becomes the anchor itself, and
        // nothing is appended.
        if ((found == 0) && (isSelfSigned((X509Certificate)last)))
        {
          this.trustAnchor = last;
        }
        if ((found == 0) && (!isSelfSigned((X509Certificate)last)))
        {
          throw new CertificateException(strings[1]);
        }
      }
      else
      {
        // The top certificate is already stored in the key store, so it serves as the anchor
        // directly.
        this.trustAnchor = last;
      }
      this.chain = new ArrayList();
      // Every element except the last is copied, which keeps the anchor out of chain. [T, I, R]
      // with R as the anchor gives [T, I], while [T, I, R, A] gives [T, I, R]. A lone self-signed
      // target gives an empty list.
      for (int n = 0; n < ordered.length - 1; n++) {
        this.chain.add(ordered[n]);
      }

      if (debugLog != null) debugLog.exit(16384L, className, strings[3]);

      return;
    }

    // Reached when collectPath finds no path to any self-signed certificate.
    throw new CertificateException(strings[0]);
  }

	  protected List getChain()
  {
    if (debugLog != null) debugLog.entry(16384L, className, strings[7]);

    if (this.chain != null) {
      if (debugLog != null) debugLog.exit(16384L, className, strings[7]);

      return this.chain;
    }

    if (debugLog != null) debugLog.exit(16384L, className, strings[7]);

    return null;
  }

  protected Certificate getTrustAnchor()
  {
    if (debugLog != null) debugLog.entry(16384L, className, strings[6]);

    X509Certificate anchor = (X509Certificate)this.trustAnchor;
    if (debugLog != null) debugLog.exit(16384L, className, strings[6]);

    return this.trustAnchor;
  }

  /**
   * getCertificateAlias looks for an entry whose certificate equals the given one; the result is
   * false whenever there is no store.
   */
  private boolean isInKeyStore(Certificate certificate)
    throws Exception
  {
    if (debugLog != null) {
      debugLog.entry(16384L, className, strings[18], certificate);
    }
    if ((this.useKeyStore) && (this.keyStore != null) && (this.keyStore.getCertificateAlias(certificate) != null))
    {
      if (debugLog != null) debugLog.exit(16384L, className, strings[18]);

      return true;
    }
    if (debugLog != null) debugLog.exit(16384L, className, strings[18]);

    return false;
  }

  /**
   * Compares names only and does not check that the certificate verifies under its own key.
   */
  private boolean isSelfSigned(X509Certificate certificate) {
    if (debugLog != null) debugLog.entry(16384L, className, strings[11], certificate);

    if (debugLog != null) debugLog.exit(16384L, className, strings[11]);

    return certificate.getSubjectDN().equals(certificate.getIssuerDN());
  }

  /**
   * Builds the file path from a directory named by a system property plus three fixed segments,
   * and returns null if no file exists there.
   */
  private KeyStore loadKeyStore()
    throws Exception
  {
    if (debugLog != null) debugLog.entry(16384L, className, strings[13]);

    String separator = File.separator;
    String baseDir = System.getProperty(strings[14]);
    File file = new File(baseDir + separator + strings[16] + separator + strings[15] + separator + strings[12]);
    if (!file.exists()) return null;
    FileInputStream stream = new FileInputStream(file);
    KeyStore store = null;
    try {
      store = KeyStore.getInstance(strings[17]);
    }
    catch (KeyStoreException e)
    {
      if (debugLog != null) { debugLog.exception(16384L, className, strings[13], e); }

      store = KeyStore.getInstance(strings[17]);
    }
    // A null password makes KeyStore.load skip its integrity check.
    store.load(stream, null);
    stream.close();
    if (debugLog != null) debugLog.exit(16384L, className, strings[13]);

    return store;
  }

  // Applies the single-character mask before the main decoding step.
  private static char[] toChars(String s)
  {
    char[] chars = s.toCharArray();
    if (chars.length < 2) {
      chars[0] ^= 0x63;
    }
    return chars;
  }

  // Decodes a masked string constant.
  private static String decode(char[] chars)
  {
    for (int m = 0; m < chars.length; m++) {
      chars[m] = ((char)(chars[m] ^ (new char[] { 27, 101, 48, 61, 99 })[(m % 5)]));
    }
    return new String(chars).intern();
  }

  static {
    // Fills the strings table one slot at a time. The first pass (i = -1) stores slot 0, and each
    // case k then stores slot k+1 and advances to the next slot. Case 17 stores slot 18 and runs
    // an inner loop whose first pass sets debugLog and whose second pass sets className before
    // leaving both loops.
    String[] decoded = new String[19];
    String encoded = "";
    int i = -1;
    String[] target = decoded;
    int j = 0;
    outer:
    while (true)
    {
      String value = decode(toChars(encoded));
      switch (i) {
      case 0:
        target[j] = value;
        target = decoded;
        j = 2;
        encoded = "";
        i = 1;
        break;
      case 1:
        target[j] = value;
        target = decoded;
        j = 3;
        encoded = "";
        i = 2;
        break;
      case 2:
        target[j] = value;
        target = decoded;
        j = 4;
        encoded = "";
        i = 3;
        break;
      case 3:
        target[j] = value;
        target = decoded;
        j = 5;
        encoded = "";
        i = 4;
        break;
      case 4:
        target[j] = value;
        target = decoded;
        j = 6;
        encoded = "";
        i = 5;
        break;
      case 5:
        target[j] = value;
        target = decoded;
        j = 7;
        encoded = "";
        i = 6;
        break;
      case 6:
        target[j] = value;
        target = decoded;
        j = 8;
        encoded = "";
        i = 7;
        break;
      case 7:
        target[j] = value;
        target = decoded;
        j = 9;
        encoded = "";
        i = 8;
        break;
      case 8:
        target[j] = value;
        target = decoded;
        j = 10;
        encoded = "";
        i = 9;
        break;
      case 9:
        target[j] = value;
        target = decoded;
        j = 11;
        encoded = "";
        i = 10;
        break;
      case 10:
        target[j] = value;
        target = decoded;
        j = 12;
        encoded = "";
        i = 11;
        break;
      case 11:
        target[j] = value;
        target = decoded;
        j = 13;
        encoded = "";
        i = 12;
        break;
      case 12:
        target[j] = value;
        target = decoded;
        j = 14;
        encoded = "";
        i = 13;
        break;
      case 13:
        target[j] = value;
        target = decoded;
        j = 15;
        encoded = "";
        i = 14;
        break;
      case 14:
        target[j] = value;
        target = decoded;
        j = 16;
        encoded = "";
        i = 15;
        break;
      case 15:
        target[j] = value;
        target = decoded;
        j = 17;
        encoded = "";
        i = 16;
        break;
      case 16:
        target[j] = value;
        target = decoded;
        j = 18;
        encoded = "";
        i = 17;
        break;
      case 17:
        target[j] = value;
        String debugEncoded = "";
        int step = -1;
        while (true)
        {
          String debugValue = decode(toChars(debugEncoded));
          if (step == 0) {
            className = debugValue;
            break outer;
          }
          debugLog = Debug.getInstance(debugValue);
          debugEncoded = "";
          step = 0;
        }
      default:
        target[j] = value;
        target = decoded;
        j = 1;
        encoded = "";
        i = 0;
      }
    }
    strings = decoded;
  }
}
