/*
 * Turns key specs into PBEKey objects under one fixed algorithm name per concrete subclass, and
 * turns accepted secret keys back into a PBEKeySpec. Construction throws SecurityException unless
 * IBMJCE.isVerified accepts the runtime class. Key conversion and translation both check the key
 * against an upper-cased algorithm set and a format string, built once in the static initializer.
 * engineTranslateKey reuses engineGetKeySpec and engineGenerateSecret to rebuild keys that are not
 * already PBEKey instances.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;
import java.util.HashSet;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

abstract class PBEKeyFactory extends SecretKeyFactorySpi {
  private String algorithm;
  
  private static HashSet<String> algorithms;
  
  public PBEKeyFactory(String algorithm) {
    if (!IBMJCE.isVerified(getClass()))
      throw new SecurityException(stringTable[0]); 
    this.algorithm = algorithm;
  }
  
  @Override
  protected SecretKey engineGenerateSecret(KeySpec keySpec) throws InvalidKeySpecException {
    // Only the three listed spec types are accepted, and the spec goes whole to PBEKey with this
    // factory's algorithm. Null or any other type ends in InvalidKeySpecException.
    if (keySpec != null && (keySpec instanceof PBEKeySpec || keySpec instanceof PKCS5KeySpec || keySpec instanceof SecretKeySpec)) {
      return new PBEKey(keySpec, this.algorithm);
    } 
    throw new InvalidKeySpecException(stringTable[1]);
  }
  
  @Override
  protected KeySpec engineGetKeySpec(SecretKey key, Class keySpecClass) throws InvalidKeySpecException {
    try {
      // The key's algorithm is upper-cased before the lookup because the set holds only upper-case
      // names, so the match ignores case, as the format comparison does.
      if (key == null || !(key instanceof SecretKey) || !algorithms.contains(key.getAlgorithm().toUpperCase()) || !key.getFormat().equalsIgnoreCase(stringTable[5]))
        throw new InvalidKeySpecException(stringTable[4]); 
      // The requested class passes only if it is the class named by stringTable[3] or a subtype of
      // it. Failure to load that class is rethrown as InvalidKeySpecException with the loader's
      // message appended.
      Class supportedClass = Class.forName(stringTable[3]);
      if (keySpecClass == null || !supportedClass.isAssignableFrom(keySpecClass))
        throw new InvalidKeySpecException(stringTable[1]);
      byte[] encoded = key.getEncoded();
      // Each key byte becomes one password char with its top bit cleared, so byte 0x41 gives 'A'
      // and byte 0xC1 also gives 'A'.
      char[] password = new char[encoded.length];
      for (int i = 0; i < password.length; i++)
        password[i] = (char)(encoded[i] & 0x7F); 
      PBEKeySpec pbeKeySpec = new PBEKeySpec(password);
      // The spec is built first, then the local char and byte buffers are overwritten so the
      // password material does not linger in them.
      Arrays.fill(password, ' ');
      Arrays.fill(encoded, (byte)0);
      return pbeKeySpec;
    } catch (ClassNotFoundException e) {
      throw new InvalidKeySpecException(stringTable[2] + e.getMessage());
    } 
  }
  
  @Override
  protected SecretKey engineTranslateKey(SecretKey key) throws InvalidKeyException {
    try {
      if (key == null || !algorithms.contains(key.getAlgorithm().toUpperCase()) || !key.getFormat().equalsIgnoreCase(stringTable[5]))
        throw new InvalidKeyException(stringTable[4]); 
      // A PBEKey is returned unchanged; any other accepted key is rebuilt by asking
      // engineGetKeySpec for a PBEKeySpec and passing it to engineGenerateSecret. This works only
      // if PBEKeySpec passes the class check there, and spec errors resurface as
      // InvalidKeyException.
      return (key instanceof PBEKey) ? key : engineGenerateSecret((PBEKeySpec)engineGetKeySpec(key, PBEKeySpec.class));
    } catch (InvalidKeySpecException e) {
      throw new InvalidKeyException(stringTable[6] + e.getMessage());
    } 
  }
  
  private static final String[] stringTable;
  
  /**
   * Only a one-character string is altered here: its single char is XORed with 0x32 before
   * fromXorChars applies the position keys, so it ends up XORed with both 0x32 and 47.
   */
  private static char[] toXorChars(String encoded) {
    char[] chars = encoded.toCharArray();
    if (chars.length < 2)
      chars[0] = (char)(chars[0] ^ 0x32); 
    return chars;
  }
  
  private static String fromXorChars(char[] chars) {
    // Works in place on the given array, XORing each char with a key chosen by index mod 5, so
    // index 7 uses the third key, 41. The resulting String is interned.
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 47;
          break;
        case 1:
          key = 19;
          break;
        case 2:
          key = 41;
          break;
        case 3:
          key = 101;
          break;
        default:
          key = 50;
          break;
      }
      chars[i] = (char)(chars[i] ^ key);
    } 
    return new String(chars).intern();
  }
  
  // String constants and supported algorithm names are kept encoded and decoded once when the class loads
  static  {
    stringTable = new String[7];
    stringTable[0] = fromXorChars(toXorChars(""));
    stringTable[1] = fromXorChars(toXorChars(""));
    stringTable[2] = fromXorChars(toXorChars(""));
    stringTable[3] = fromXorChars(toXorChars(""));
    stringTable[4] = fromXorChars(toXorChars(""));
    stringTable[5] = fromXorChars(toXorChars(""));
    stringTable[6] = fromXorChars(toXorChars(""));
    // Names are stored upper-cased so the toUpperCase lookups in engineGetKeySpec and
    // engineTranslateKey match regardless of case, and identical names collapse into one entry.
    algorithms = new HashSet<>(16);
    algorithms.add(fromXorChars(toXorChars("")).toUpperCase());
    algorithms.add(fromXorChars(toXorChars("")).toUpperCase());
    algorithms.add(fromXorChars(toXorChars("")).toUpperCase());
    algorithms.add(fromXorChars(toXorChars("")).toUpperCase());
    algorithms.add(fromXorChars(toXorChars("")).toUpperCase());
    algorithms.add(fromXorChars(toXorChars("")).toUpperCase());
    algorithms.add(fromXorChars(toXorChars("")).toUpperCase());
    algorithms.add(fromXorChars(toXorChars("")).toUpperCase());
    algorithms.add(fromXorChars(toXorChars("")).toUpperCase());
    algorithms.add(fromXorChars(toXorChars("")).toUpperCase());
    algorithms.add(fromXorChars(toXorChars("")).toUpperCase());
    algorithms.add(fromXorChars(toXorChars("")).toUpperCase());
    algorithms.add(fromXorChars(toXorChars("")).toUpperCase());
    algorithms.add(fromXorChars(toXorChars("")).toUpperCase());
    algorithms.add(fromXorChars(toXorChars("")).toUpperCase());
    algorithms.add(fromXorChars(toXorChars("")).toUpperCase());
  }

  // the factories of the password-based ciphers, one for each

  public static final class PBEWithMD2AndDES extends PBEKeyFactory {
    public PBEWithMD2AndDES() {
      super("PBEWithMD2AndDES");
    }
  }

  public static final class PBEWithMD5AndDES extends PBEKeyFactory {
    public PBEWithMD5AndDES() {
      super("PBEWithMD5AndDES");
    }
  }

  public static final class PBEWithSHA1AndDES extends PBEKeyFactory {
    public PBEWithSHA1AndDES() {
      super("PBEWithSHA1AndDES");
    }
  }

  public static final class PBEWithMD2AndRC2 extends PBEKeyFactory {
    public PBEWithMD2AndRC2() {
      super("PBEWithMD2AndRC2");
    }
  }

  public static final class PBEWithMD5AndRC2 extends PBEKeyFactory {
    public PBEWithMD5AndRC2() {
      super("PBEWithMD5AndRC2");
    }
  }

  public static final class PBEWithSHA1AndRC2 extends PBEKeyFactory {
    public PBEWithSHA1AndRC2() {
      super("PBEWithSHA1AndRC2");
    }
  }

  public static final class PBEWithMD2AndTripleDES extends PBEKeyFactory {
    public PBEWithMD2AndTripleDES() {
      super("PBEWithMD2AndTripleDES");
    }
  }

  public static final class PBEWithMD5AndTripleDES extends PBEKeyFactory {
    public PBEWithMD5AndTripleDES() {
      super("PBEWithMD5AndTripleDES");
    }
  }

  public static final class PBEWithSHA1AndTripleDES extends PBEKeyFactory {
    public PBEWithSHA1AndTripleDES() {
      super("PBEWithSHA1AndTripleDES");
    }
  }

  public static final class PBEWithSHAAnd128BitRC2 extends PBEKeyFactory {
    public PBEWithSHAAnd128BitRC2() {
      super("PBEWithSHAAnd128BitRC2");
    }
  }

  public static final class PBEWithSHAAnd40BitRC2 extends PBEKeyFactory {
    public PBEWithSHAAnd40BitRC2() {
      super("PBEWithSHAAnd40BitRC2");
    }
  }

  public static final class PBEWithSHAAnd128BitRC4 extends PBEKeyFactory {
    public PBEWithSHAAnd128BitRC4() {
      super("PBEWithSHAAnd128BitRC4");
    }
  }

  public static final class PBEWithSHAAnd40BitRC4 extends PBEKeyFactory {
    public PBEWithSHAAnd40BitRC4() {
      super("PBEWithSHAAnd40BitRC4");
    }
  }

  public static final class PBEWithSHAAnd2KeyTripleDES extends PBEKeyFactory {
    public PBEWithSHAAnd2KeyTripleDES() {
      super("PBEWithSHAAnd2KeyTripleDES");
    }
  }

  /**
   * The name passed to super becomes the algorithm of each PBEKey this factory generates.
   * engineGenerateSecret never consults the algorithms set; only conversion back to a spec and
   * translation do.
   */
  public static final class PBEWithSHAAnd3KeyTripleDES extends PBEKeyFactory {
    public PBEWithSHAAnd3KeyTripleDES() {
      super("PBEWithSHAAnd3KeyTripleDES");
    }
  }
}
