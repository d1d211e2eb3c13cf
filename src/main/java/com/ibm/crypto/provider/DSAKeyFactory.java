/*
 * Converts between DSA key objects and key specifications for the JCA KeyFactory framework. The
 * two generate methods build this package's DSAPrivateKey and DSAPublicKey either from separate
 * values (p, q, g with x or y) or from encoded bytes. engineGetKeySpec goes the other way, reading
 * values or encodings out of any key that implements the standard DSA interfaces.
 * engineTranslateKey chains the two, extracting a value spec and regenerating a key, so DSA keys
 * from other implementations become this package's classes.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.DSAParams;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/** 
 * This class implements the DSA key factory of the
 * Java Cryptography Architecture API.  
 */

public class DSAKeyFactory extends KeyFactorySpi {
  
  /**
   * Table of messages and class names, read by index in the methods below; it is assigned only in
   * the static block, so every method sees the same entries.
   */
  static private final String[] strings;

  // string table, unmasked once at class load
  static {
    // The size of 11 has to cover the highest index read, which is 10 in engineGetKeySpec.
    String[] values = new String[11];
    values[0] = subDecode("");
    values[1] = subDecode("");
    values[2] = subDecode("");
    values[3] = subDecode("");
    values[4] = subDecode("");
    values[5] = subDecode("");
    values[6] = subDecode("");
    values[7] = subDecode("");
    values[8] = subDecode("");
    values[9] = subDecode("");
    values[10] = subDecode("");
    strings = values;
  }
  
  /**
   * Only DSAPrivateKeySpec and PKCS8EncodedKeySpec are accepted; any other spec, including null
   * because instanceof is false for null, reaches the final else.
   */
  @Override
  protected PrivateKey engineGeneratePrivate(KeySpec keySpec)
    throws InvalidKeySpecException
  {
    try {
      
      if (keySpec instanceof DSAPrivateKeySpec) {
        DSAPrivateKeySpec spec = (DSAPrivateKeySpec) keySpec;
        BigInteger p = spec.getP();
        BigInteger q = spec.getQ();
        BigInteger g = spec.getG();
        BigInteger x = spec.getX();

        // Any failure while building the key from raw values, checked or unchecked, is wrapped
        // with the original as its cause, so callers handle only InvalidKeySpecException.
        try {
          return new DSAPrivateKey(x, p, q, g);
        }
        catch (Exception ex) {
          throw new InvalidKeySpecException(ex);
        }
      }

      
      else if (keySpec instanceof PKCS8EncodedKeySpec) {
        PKCS8EncodedKeySpec spec = (PKCS8EncodedKeySpec) keySpec;
        byte[] encodedKey = spec.getEncoded();
        // The PKCS#8 bytes are parsed by the DSAPrivateKey constructor; an InvalidKeyException
        // from it is not caught here but by the outer handler.
        return new DSAPrivateKey(encodedKey);
      }

      else {
        throw new InvalidKeySpecException(strings[0]);
      }
    }
    catch (InvalidKeyException ikex) {
      // Only the encoded branch can reach this handler, since the inner catch already converts
      // failures of the raw-value branch; the message joins table entry 1 with the exception's
      // string form.
      throw new InvalidKeySpecException(strings[1] + ikex);
    }
  }

  
  /**
   * Mirrors engineGeneratePrivate: DSAPublicKeySpec supplies y, p, q and g, and X509EncodedKeySpec
   * supplies encoded bytes that DSAPublicKey parses.
   */
  @Override
  protected PublicKey engineGeneratePublic(KeySpec keySpec)
    throws InvalidKeySpecException
  {
    try {
      
      if (keySpec instanceof DSAPublicKeySpec) {
        DSAPublicKeySpec spec = (DSAPublicKeySpec) keySpec;
        BigInteger p = spec.getP();
        BigInteger q = spec.getQ();
        BigInteger g = spec.getG();
        BigInteger y = spec.getY();

        try {
          return new DSAPublicKey(y, p, q, g);
        }
        catch (Exception ex) {
          throw new InvalidKeySpecException(ex);
        }
      }

      
      else if (keySpec instanceof X509EncodedKeySpec) {
        X509EncodedKeySpec spec = (X509EncodedKeySpec) keySpec;
        byte[] encodedKey = spec.getEncoded();
        return new DSAPublicKey(encodedKey);
      }

      else {
        throw new InvalidKeySpecException(strings[0]);
      }
    }
    catch (InvalidKeyException ikex) {
      throw new InvalidKeySpecException(strings[1] + ikex);
    }
  }


  
  /**
   * The key is tested against the standard DSA interfaces rather than this package's classes, so
   * keys from other implementations can be exported too. The requested class matches when it is
   * the loaded class or a subclass of it.
   */
  @Override
  protected KeySpec engineGetKeySpec(Key key, Class keySpec)
    throws InvalidKeySpecException
  {
    try {
      if (key instanceof java.security.interfaces.DSAPublicKey) {
        // Both classes are looked up by name on every call; if either lookup fails, the
        // ClassNotFoundException goes to the handler at the end even when the other class would
        // have matched.
        Class dsaPublicKeySpec = Class.forName(strings[7]);
        Class x509EncodedKeySpec = Class.forName(strings[6]);

        if (dsaPublicKeySpec.isAssignableFrom(keySpec)) {
          java.security.interfaces.DSAPublicKey dsaKey = (java.security.interfaces.DSAPublicKey) key;
          DSAParams params = dsaKey.getParams();
          // Built only from getY and the key's DSAParams, so any DSAPublicKey implementation can
          // supply it.
          return(new DSAPublicKeySpec(dsaKey.getY(), params.getP(), params
              .getQ(), params.getG()));
        }

        else if (x509EncodedKeySpec.isAssignableFrom(keySpec)) {
          // The bytes are whatever the key's getEncoded returns, passed on without parsing.
          return(new X509EncodedKeySpec(key.getEncoded()));
        }
        else {
          throw new InvalidKeySpecException(strings[9]);
        }
      }

      else if (key instanceof java.security.interfaces.DSAPrivateKey) {
        Class dsaPrivateKeySpec = Class.forName(strings[8]);
        Class pkcs8EncodedKeySpec = Class.forName(strings[10]);

        if (dsaPrivateKeySpec.isAssignableFrom(keySpec)) {
          java.security.interfaces.DSAPrivateKey dsaKey = (java.security.interfaces.DSAPrivateKey) key;
          DSAParams params = dsaKey.getParams();
          return(new DSAPrivateKeySpec(dsaKey.getX(), params.getP(), params
              .getQ(), params.getG()));
        }

        else if (pkcs8EncodedKeySpec.isAssignableFrom(keySpec)) {
          // As for public keys, the key's own encoding is wrapped without being parsed.
          return(new PKCS8EncodedKeySpec(key.getEncoded()));
        }
        else {
          throw new InvalidKeySpecException(strings[9]);
        }
      }

      else {
        // Keys that implement neither DSA interface end here.
        throw new InvalidKeySpecException(strings[4]);
      }
    }
    catch (ClassNotFoundException cnfex) {
      throw new InvalidKeySpecException(strings[5] + cnfex.getMessage());
    }
  }


  @Override
  protected Key engineTranslateKey(Key key)
    throws InvalidKeyException
  {
    try {
      
      if (key instanceof java.security.interfaces.DSAPublicKey) {
        // This check runs after the interface check, so only DSA public keys from other
        // implementations go through the spec round trip.
        if (key instanceof DSAPublicKey) {
          return(key);
        }
        else {
          // The cast relies on engineGetKeySpec returning a DSAPublicKeySpec when
          // DSAPublicKeySpec.class is requested.
          DSAPublicKeySpec spec = (DSAPublicKeySpec) engineGetKeySpec(key,
              DSAPublicKeySpec.class);
          return(engineGeneratePublic(spec));
        }
      }
      
      else if (key instanceof java.security.interfaces.DSAPrivateKey) {
        if (key instanceof DSAPrivateKey) {
          return(key);
        }
        else {
          DSAPrivateKeySpec spec = (DSAPrivateKeySpec) engineGetKeySpec(key,
              DSAPrivateKeySpec.class);
          return(engineGeneratePrivate(spec));
        }
      }

      
      else {
        throw new InvalidKeyException(strings[3]);
      }
    }
    catch (InvalidKeySpecException ikspecex) {
      // A failure in either half of the round trip becomes an InvalidKeyException that keeps only
      // the message text, not the cause.
      throw new InvalidKeyException(strings[2] + ikspecex.getMessage());
    }
  }


  
  /**
   * No-argument constructor, needed so the JCA provider framework can instantiate the factory.
   */
  public DSAKeyFactory() {
  }
  
  /** Removes the XOR mask from an entry of the string table. */
  private static String subDecode(String enc) {
    // Each char is XORed with a key chosen by its index modulo 5, so the key repeats every five
    // chars; because XOR is its own inverse, masking and unmasking use this same method.
    char[] encc = enc.toCharArray();

    for (int i = 0, max = encc.length; i < max; i++) {
      char chr = encc[i];
      int modu = i % 5;

      switch (modu) {
        case 0:
          chr ^= 11;
          break;
        case 1:
          chr ^= 62;
          break;
        case 2:
          chr ^= 53;
          break;
        case 3:
          chr ^= 72;
          break;
        default:
          chr ^= 83;
      }
      encc[i] = chr;
    }
    // Interning returns the pooled instance, so equal table entries share one String object.
    String retval = new String(encc).intern();
    return retval;
  }

}
