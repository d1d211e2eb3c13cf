/*
 * An in-memory PKCS#12 key store that holds only private-key entries, keyed by lower-cased alias.
 * Each key is kept encrypted as an EncryptedPrivateKeyInfo under a key derived from the entry
 * password, and is decrypted and rebuilt through a KeyFactory only when engineGetKey is called.
 * engineLoad parses a PFX, checks its MAC, reads each shrouded key and rebuilds its certificate
 * chain: it matches certificates by local key id, then finds the key's own certificate by a
 * sign-and-verify test and follows issuer names. engineStore writes each key and its chain back
 * into a password-protected PFX. The entries map is the shared state; writes, load and store
 * synchronize on it, while lookups do not.
 */
package com.ibm.crypto.provider;

import com.ibm.security.pkcs12.PFX;
import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;
import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.pkcsutil.PKCSOID;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgorithmId;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Certificate entries are rejected, so every value in entries is a KeyEntry2.
 */
public class PKCS12KeyStoreV2 extends KeyStoreSpi
{
  /**
   * Maps a lower-cased alias to its KeyEntry2; every public method lower-cases the alias it is
   * given before using it as a key.
   */
  private Map<String, Object> entries = new HashMap();

  /**
   * Created on the first salt request and then reused for later salts.
   */
  private SecureRandom random = null;

  private CertificateFactory certFactory = null;

  private static Date epochDate = new Date(0L);

  /**
   * Set by the static initializer from a class name; stays null if that class cannot be loaded,
   * which turns off the re-encoding step in engineGetCertificateChain.
   */
  private static Class x509CertClass = null;

  public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException
  {
    Key returnValue = null;

    // A missing alias and a non-key entry both give null rather than an exception.
    Object cachedEntry = this.entries.get(alias.toLowerCase());
    if ((cachedEntry == null) || (!(cachedEntry instanceof KeyEntry2))) {
      return null;
    }

    EncryptedPrivateKeyInfo epki = ((KeyEntry2)cachedEntry).shroudedKey;
    if (epki != null)
    {
      byte[] encryptedKey = epki.getEncryptedData();
      AlgorithmId algID = epki.getAlgorithmId();
      AlgorithmParameters params = algID.getAlgParameters();
      try
      {
        // Salt and iteration count are not in the derived key; they come from params, taken from
        // the algorithm identifier stored by encryptKey.
        SecretKey key = deriveSecretKey(password);
        Cipher cipher = Cipher.getInstance(algID.getName());
        cipher.init(Cipher.DECRYPT_MODE, key, params);
        byte[] encodedKey = cipher.doFinal(encryptedKey);

        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(encodedKey);

        // Read the key algorithm OID from the PKCS#8 structure to pick the key factory
        DerValue dv = new DerValue(encodedKey);
        DerInputStream dis = dv.toDerInputStream();
        // Skips the PKCS#8 version INTEGER so that the next element read is the
        // AlgorithmIdentifier sequence.
        dis.getInteger();

        DerValue[] algorithmOIDAndParameters = dis.getSequence(2);
        AlgorithmId keyAlgID = new AlgorithmId(algorithmOIDAndParameters[0].getOID());
        KeyFactory factory = KeyFactory.getInstance(keyAlgID.getName());
        returnValue = factory.generatePrivate(keySpec);
        return returnValue;
      }
      catch (Exception e) {
        e.printStackTrace();
        UnrecoverableKeyException uke = new UnrecoverableKeyException(strings[8] + e.getMessage());

        uke.initCause(e);
        throw uke;
      }
    }

    return returnValue;
  }

  public Certificate[] engineGetCertificateChain(String alias) {
    Certificate[] returnValue = null;

    Object cachedEntry = this.entries.get(alias.toLowerCase());
    if ((cachedEntry != null) && ((cachedEntry instanceof KeyEntry2))) {
      if (((KeyEntry2)cachedEntry).certChain != null)
        returnValue = ((KeyEntry2)cachedEntry).certChain.clone();
    }
    else {
      return null;
    }

    // Re-encode certificates of a foreign implementation through the certificate factory
    if ((returnValue != null) && (this.certFactory != null) && (returnValue[0] != null) && (x509CertClass != null) && (!(x509CertClass.isInstance(returnValue[0]))))
    {
      for (int i = 0; i < returnValue.length; i++) {
        if (returnValue[i] != null) {
          Certificate oldCert = returnValue[i];
          try {
            byte[] encoded = returnValue[i].getEncoded();
            ByteArrayInputStream bais = new ByteArrayInputStream(encoded);
            returnValue[i] = this.certFactory.generateCertificate(bais);
          } catch (Exception e) {
            // A certificate the factory cannot parse is kept as it was, so one bad element does
            // not fail the whole chain.
            returnValue[i] = oldCert;
          }
        }
      }
    }
    return returnValue;
  }

  public Certificate engineGetCertificate(String alias) {
    Object cachedEntry = this.entries.get(alias.toLowerCase());
    if ((cachedEntry == null) || (!(cachedEntry instanceof KeyEntry2))) {
      return null;
    }
    if (((KeyEntry2)cachedEntry).certChain == null) {
      return null;
    }
    // Returns the first (end-entity) certificate itself, with no cloning or re-encoding.
    return ((KeyEntry2)cachedEntry).certChain[0];
  }

  public Date engineGetCreationDate(String alias) {
    Object cachedEntry = this.entries.get(alias.toLowerCase());

    Date returnValue = null;

    if ((cachedEntry != null) && ((cachedEntry instanceof KeyEntry2))) {
      // creationDate is set only by engineLoad, so an entry added through engineSetKeyEntry
      // reports the epoch until the store is saved and reloaded.
      returnValue = ((KeyEntry2)cachedEntry).creationDate;
    }
    if (returnValue != null) {
      return returnValue;
    }
    // A missing alias also gives the epoch date, never null.
    return new Date(0L);
  }

  public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException
  {
    // Holding the map lock makes the build-and-put a single step with respect to load, store and
    // delete.
    synchronized (this.entries) {
      try {
        KeyEntry2 ke = new KeyEntry2(this);
        if (!(key instanceof PrivateKey)) {
          throw new KeyStoreException(strings[1]);
        }

        // Only keys whose getFormat matches one of two accepted names are taken; any other format
        // is rejected before anything is encrypted.
        if ((key.getFormat().equals(strings[4])) || (key.getFormat().equals(strings[2])))
        {
          ke.shroudedKey = encryptKey(key.getEncoded(), password);
        }
        else {
          throw new KeyStoreException(strings[3]);
        }

        if (chain != null) {
          // A single-certificate chain is stored without checks; longer chains must link by issuer
          // and subject names.
          if ((chain.length > 1) && (!isCertificateChainValid(chain)))
          {
            throw new KeyStoreException(strings[7]);
          }

          ke.certChain = chain.clone();
        }
        // The local key id is a fixed prefix plus the current time in milliseconds; engineLoad
        // parses this time back out as the creation date.
        ke.localKeyId = (strings[5] + new Date().getTime()).getBytes(strings[6]);

        // An existing entry under the same alias is replaced.
        this.entries.put(alias.toLowerCase(), ke);
      } catch (Exception e) {
        // Every failure, including the KeyStoreExceptions thrown above, is wrapped again in a new
        // KeyStoreException with the cause attached.
        KeyStoreException kse = new KeyStoreException(strings[0] + e);

        kse.initCause(e);
        throw kse;
      }
    }
  }

  private EncryptedPrivateKeyInfo encryptKey(byte[] encodedKey, char[] password)
    throws IOException, NoSuchAlgorithmException, UnrecoverableKeyException
  {
    EncryptedPrivateKeyInfo returnValue = null;
    try {
      // Each call draws a new salt, so encrypting the same key twice gives different ciphertext.
      AlgorithmParameters params = createAlgorithmParameters(strings[24]);

      SecretKey key = deriveSecretKey(password);
      Cipher cipher = Cipher.getInstance(strings[30]);
      cipher.init(Cipher.ENCRYPT_MODE, key, params);
      byte[] encryptedKey = cipher.doFinal(encodedKey);
      // The PBE parameters, salt and iteration count, are encoded into the algorithm identifier;
      // engineGetKey reads them back from there to decrypt.
      AlgorithmId algID = new AlgorithmId(PKCSOID.PBEWITHSHAAND3KEYTRIPLEDESCBC_OID, params.getEncoded());

      returnValue = new EncryptedPrivateKeyInfo(algID, encryptedKey);
    } catch (Exception e) {
      UnrecoverableKeyException uke = new UnrecoverableKeyException(strings[31] + e.getMessage());

      uke.initCause(e);
      throw uke;
    }

    return returnValue;
  }

  private AlgorithmParameters createAlgorithmParameters(String algorithm)
    throws IOException
  {
    AlgorithmParameters returnValue = null;
    // 20 bytes of salt with 1024 iterations.
    PBEParameterSpec pbeParameterSpec = new PBEParameterSpec(generateSalt(), 1024);
    try
    {
      returnValue = AlgorithmParameters.getInstance(algorithm);
      returnValue.init(pbeParameterSpec);
    } catch (Exception e) {
      IOException ioe = new IOException(strings[26] + e.getMessage());

      ioe.initCause(e);
      throw ioe;
    }

    return returnValue;
  }

  private byte[] generateSalt()
  {
    byte[] saltBytes = new byte[20];
    if (this.random == null) {
      this.random = new SecureRandom();
    }
    // generateSeed returns a new 20-byte array, which replaces the one allocated above.
    saltBytes = this.random.generateSeed(20);
    return saltBytes;
  }

  private SecretKey deriveSecretKey(char[] password) throws IOException {
    SecretKey key = null;
    try {
      // The spec carries only the password; the cipher gets salt and iteration count separately
      // through its parameters.
      PBEKeySpec pbeKeySpec = new PBEKeySpec(password);

      SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(strings[24]);

      key = secretKeyFactory.generateSecret(pbeKeySpec);
    } catch (Exception e) {
      IOException ioe = new IOException(strings[25] + e.getMessage());

      ioe.initCause(e);
      throw ioe;
    }

    return key;
  }

  private boolean isCertificateChainValid(Certificate[] chain)
  {
    // Each certificate's issuer must equal the subject of the one after it, so the order is
    // end-entity first. For [A issued by B, B issued by C, C] the pairs checked are (A,B) and
    // (B,C). Only names are compared; no signature is checked.
    for (int i = 0; i < chain.length - 1; i++) {
      // A non-X.509 element throws ClassCastException here, which engineSetKeyEntry wraps as a
      // KeyStoreException.
      X509Certificate cert = (X509Certificate)chain[i];
      X509Certificate parentCert = (X509Certificate)chain[(i + 1)];

      Principal issuer = cert.getIssuerX500Principal();

      Principal subject = parentCert.getSubjectX500Principal();
      if (!issuer.equals(subject))
      {
        return false;
      }
    }
    return true;
  }

  public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException
  {
    // Keys given as already-protected bytes are not accepted.
    throw new KeyStoreException(strings[9]);
  }

  public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException
  {
    // The lookup only chooses which of two messages to use; the method throws in every case.
    Object cachedEntry = this.entries.get(alias.toLowerCase());

    if ((cachedEntry != null) && ((cachedEntry instanceof KeyEntry2)))
    {
      throw new KeyStoreException(strings[23]);
    }

    throw new KeyStoreException(strings[22]);
  }

  public void engineDeleteEntry(String alias) throws KeyStoreException {
    synchronized (this.entries) {
      // Removing an unknown alias does nothing.
      this.entries.remove(alias.toLowerCase());
    }
  }

  public Enumeration engineAliases() {
    // The enumeration walks the live key set, so it yields lower-cased aliases in hash order.
    return Collections.enumeration(this.entries.keySet());
  }

  public boolean engineContainsAlias(String alias) {
    return this.entries.containsKey(alias.toLowerCase());
  }

  public int engineSize() {
    return this.entries.size();
  }

  public boolean engineIsKeyEntry(String alias) {
    boolean returnValue = false;

    Object cachedEntry = this.entries.get(alias.toLowerCase());

    if ((cachedEntry != null) && ((cachedEntry instanceof KeyEntry2)))
    {
      returnValue = true;
    }

    return returnValue;
  }

  public boolean engineIsCertificateEntry(String alias) {
    // No certificate-only entry can exist, so this is false for any alias.
    return false;
  }

  public String engineGetCertificateAlias(Certificate cert) {
    Enumeration e = Collections.enumeration(this.entries.keySet());
    while (e.hasMoreElements()) {
      String alias = (String)e.nextElement();
      Object cachedEntry = this.entries.get(alias);

      if ((cachedEntry instanceof KeyEntry2)) {
        // Only the first certificate of each chain is compared, using equals; when several entries
        // match, the first in hash order wins.
        if ((((KeyEntry2)cachedEntry).certChain != null) && (((KeyEntry2)cachedEntry).certChain[0].equals(cert)))
        {
          return alias;
        }
      }
    }

    return null;
  }

  public void engineStore(OutputStream stream, char[] password)
    throws IOException, NoSuchAlgorithmException, CertificateException
  {
    synchronized (this.entries) {
      // A null password is reported as an unchecked exception, not as an IOException.
      if (password == null) {
        throw new IllegalArgumentException(strings[28]);
      }

      try
      {
        PFX pfx = new PFX();
        Enumeration e = Collections.enumeration(this.entries.keySet());
        while (e.hasMoreElements()) {
          String alias = (String)e.nextElement();
          Object cachedEntry = this.entries.get(alias);

          if ((cachedEntry instanceof KeyEntry2)) {
            // Keys are written still encrypted under their own entry passwords; the store password
            // given here only protects the PFX as a whole.
            pfx.addShroudedKey(((KeyEntry2)cachedEntry).shroudedKey, alias, ((KeyEntry2)cachedEntry).localKeyId);

            Certificate[] certs = ((KeyEntry2)cachedEntry).certChain;

            if (certs != null) {
              for (int i = 0; i < certs.length; i++) {
                // Each certificate gets the same alias and local key id as its key; engineLoad
                // uses this id to pair them again.
                pfx.addCertificate(certs[i], alias, ((KeyEntry2)cachedEntry).localKeyId);
              }
            }
          }

        }

        pfx.protect(strings[27], password);
        pfx.encode(stream);
      }
      catch (Exception e) {
        // Any failure becomes an IOException carrying only the message text of the failure.
        throw new IOException(strings[29] + e.getMessage()); }
    }
  }

  public void engineLoad(InputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException
  {
    synchronized (this.entries) {
      // With no stream or no password the call returns at once and leaves the current entries
      // unchanged.
      if ((stream == null) || (password == null)) {
        return;
      }
      byte[] pfxBytes = stream.readAllBytes();

      PFX pfx = null;
      try {
        pfx = new PFX(pfxBytes);
      }
      catch (IOException e) {
        throw new IOException(strings[12], e);
      }

      // The MAC is checked before any content is read, so a wrong password fails here and no entry
      // is added.
      if (!pfx.verifyMac(password)) {
        throw new IOException(strings[10]);
      }

      EncryptedPrivateKeyInfo[] encryptedPrivateKeys = null;
      try
      {
        encryptedPrivateKeys = pfx.getShroudedKeys(password);
      }
      catch (Exception e) {
        throw new IOException(strings[11] + e.getMessage());
      }

      if (encryptedPrivateKeys != null) {
        try {
          // Entries are merged into the map without clearing it first; if one key fails, the
          // entries already put stay in place.
          for (int i = 0; i < encryptedPrivateKeys.length; i++) {
            KeyEntry2 ke = new KeyEntry2(this);
            ke.shroudedKey = encryptedPrivateKeys[i];
            ke.localKeyId = pfx.getLocalKeyIdOfShroudedKey(ke.shroudedKey, password);

            String localKeyID = new String(ke.localKeyId, strings[6]);

            // The local key id may carry the creation time after a fixed prefix
            Date date = null;
            if (localKeyID.startsWith(strings[5])) {
              try {
                // Everything after the first five characters is parsed as milliseconds; a tail
                // that is not a number falls through to the epoch date.
                date = new Date(Long.parseLong(localKeyID.substring(5)));
              }
              catch (Exception ex)
              {
                date = null;
              }
            }
            if (date == null) {
              date = new Date(0L);
            }
            ke.creationDate = date;
            Certificate[] chain = findCertificateChain(ke.shroudedKey, ke.localKeyId, password, pfx);

            if (chain != null) {
              ke.certChain = chain.clone();
            }
            String friendlyName = pfx.getFriendlyNameOfShroudedKey(ke.shroudedKey, password);

            if (friendlyName == null)
            {
              if (ke.certChain == null) {
                // With neither a friendly name nor a chain, the alias comes from the shared
                // numeric counter.
                friendlyName = nextFriendlyName();
              } else {
                // Otherwise the alias is the serial number, subject DN and issuer DN of the first
                // certificate, joined with no separator.
                friendlyName = ((X509Certificate)ke.certChain[0]).getSerialNumber().toString() + ((X509Certificate)ke.certChain[0]).getSubjectDN().toString() + ((X509Certificate)ke.certChain[0]).getIssuerDN().toString();
              }

            }

            this.entries.put(friendlyName.toLowerCase(), ke);
          }
        } catch (Exception e) {
          throw new IOException(strings[11] + e.getMessage()); }
      }
    }
  }

  private PrivateKey regeneratePrivateKey(PrivateKey originalKey)
    throws Exception
  {
    // Rebuilds the key from its PKCS#8 encoding through the provider named by strings[17], so
    // signing below uses that provider's key class.
    PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(originalKey.getEncoded());

    KeyFactory factory = KeyFactory.getInstance(originalKey.getAlgorithm(), strings[17]);

    return factory.generatePrivate(keySpec);
  }

  private Certificate[] findCertificateChain(EncryptedPrivateKeyInfo shroudedKey, byte[] localKeyID, char[] password, PFX pfx)
    throws Exception
  {
    Certificate foundCert = null;

    // Candidates are only the certificates that the PFX returns for this local key id; without
    // any, no chain is built and null is returned.
    Certificate[] certChain = pfx.getCertificatesByLocalKeyId(password, localKeyID);

    if (certChain != null)
    {
      PrivateKey recoveredPrivKey = regeneratePrivateKey(new PrivateKeyInfo(shroudedKey.decrypt(password)));

      String algorithm = recoveredPrivKey.getAlgorithm();

      // Find the certificate whose public key verifies a signature made with the private key
      for (int i = 0; i < certChain.length; i++) {
        Certificate certificate = certChain[i];
        Signature signer = null;

        // The signature algorithm is chosen from the key algorithm; there are three branches, one
        // of which covers two key algorithm names.
        if ((algorithm.equalsIgnoreCase(strings[15])) || (algorithm.equalsIgnoreCase(strings[16])))
        {
          signer = Signature.getInstance(strings[19], strings[17]);
        }
        else if (algorithm.equalsIgnoreCase(strings[13])) {
          signer = Signature.getInstance(strings[21], strings[17]);
        } else if (algorithm.equalsIgnoreCase(strings[20])) {
          signer = Signature.getInstance(strings[14], strings[17]);
        }

        signer.initSign(recoveredPrivKey);
        // The same fixed message is signed with the private key and then verified with each
        // candidate's public key; a successful verify means the certificate holds the matching
        // public key.
        signer.update(strings[18].getBytes());
        byte[] signature = signer.sign();

        signer.initVerify(certificate.getPublicKey());
        signer.update(strings[18].getBytes());
        boolean verifyResult = signer.verify(signature);

        if (verifyResult) {
          foundCert = certificate;
          break;
        }

      }

      if (foundCert != null) {
        try {
          // A certificate that verifies under its own key is taken as a complete chain of one.
          foundCert.verify(foundCert.getPublicKey());
          return new Certificate[] { foundCert };
        }
        catch (Exception e) {
          // Not self-signed: follow issuer links until a self-signed certificate is reached
          boolean foundEndOfChain = false;
          Certificate testCert = foundCert;
          LinkedList certificateChain = new LinkedList();
          certificateChain.add(foundCert);

          Principal testPrincipal = ((X509Certificate)testCert).getIssuerDN();

          for (int i = 0; (!foundEndOfChain) && (i < certChain.length); i++) {
            Principal testSubjectDN = ((X509Certificate)certChain[i]).getSubjectDN();

            if (testSubjectDN.equals(testPrincipal) && !certificateChain.contains(certChain[i]))
            {
              certificateChain.add(certChain[i]);
              testPrincipal = ((X509Certificate)certChain[i]).getIssuerDN();

              if (testSubjectDN.equals(testPrincipal)) {
                foundEndOfChain = true;
              }
              i = -1;
            }

          }

          Certificate[] outputChain = new Certificate[certificateChain.size()];
          for (int i = 0; i < outputChain.length; i++) {
            outputChain[i] = ((Certificate)certificateChain.get(i));
          }

          certificateChain.clear();
          return outputChain;
        }
      }
    }
    return null;
  }

  private static final String[] strings;
  /**
   * Static, so every instance of the store shares it; nextFriendlyName increments it before each
   * use, which makes the first generated alias "1".
   */
  private static volatile int aliasCounter = 0;

  static {
    // Decode the string table and look up the certificate class used by engineGetCertificateChain
    String[] decoded = new String[32];
    for (int i = 0; i < decoded.length; i++) {
      // Entries of the table are read only by index; each index names a message, algorithm,
      // provider or format used above.
      decoded[i] = decodeToString(decodeToChars(""));
    }
    strings = decoded;
    String className = decodeToString(decodeToChars(""));
    try {
      // A failed lookup is ignored and leaves x509CertClass null.
      x509CertClass = Class.forName(className);
    } catch (Exception e) {
    }
  }

  private String nextFriendlyName() {
    aliasCounter += 1;
    return String.valueOf(aliasCounter);
  }

  private static char[] decodeToChars(String s)
  {
    char[] chars = s.toCharArray();
    // Only a one-character input has its single character changed here; longer input is returned
    // unchanged.
    if (chars.length < 2) {
      chars[0] = (char)(chars[0] ^
        0x60);
    }
    return chars;
  }

  private static String decodeToString(char[] c) {
    int n = c.length;
    for (int i = 0; i < n; i++) {
      int b;
      // Each character is XORed with one of five constants, chosen by its position modulo 5; the
      // result is interned.
      switch (i % 5) {
      case 0:
        b = 24;
        break;
      case 1:
        b = 114;
        break;
      case 2:
        b = 51;
        break;
      case 3:
        b = 33;
        break;
      default:
        b = 96;
      }
      c[i] ^= (char)b;
    }
    return new String(c).intern();
  }

  /** A private key as an EncryptedPrivateKeyInfo, with its certificate chain, creation date and local key id. */
  static final class KeyEntry2 {
    EncryptedPrivateKeyInfo shroudedKey;
    /**
     * Stored end-entity first; it may be null when a key has no certificates.
     */
    Certificate[] certChain;
    /**
     * Set only when an entry is loaded from a PFX.
     */
    Date creationDate;
    /**
     * Bytes that link the key to its certificates inside the PFX; they may also carry the creation
     * time after a fixed prefix.
     */
    byte[] localKeyId;

    /**
     * The store argument is not kept.
     */
    KeyEntry2(PKCS12KeyStoreV2 store) {
    }
  }
}
