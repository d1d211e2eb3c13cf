/*
 * Implements a SecretKeyFactorySpi for PKCS5Key password keys. engineGenerateSecret builds a
 * PKCS5Key from a PKCS5KeySpec, and engineGetKeySpec reverses this by parsing a key's DER encoding
 * back into a password and algorithm. engineTranslateKey chains those two for qualifying keys that
 * are not already PKCS5Key instances. Accepted algorithm names, the accepted format name, a class
 * name and all error texts come from the static strings table. Construction fails unless
 * IBMJCE.isVerified accepts this class.
 */
package com.ibm.crypto.provider;

import com.ibm.security.util.DerInputStream;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;

public final class PKCS5KeyFactory extends SecretKeyFactorySpi {    
	
    /**
     * Constructs a PKCS5KeyFactory.
     *
     * @exception SecurityException if the provider does not verify this class.
     */
    public PKCS5KeyFactory()
    {
        super();
        // The check runs on every instantiation, so a rejected class fails with SecurityException
        // before any engine method can be used.
        if (!IBMJCE.isVerified(this.getClass()))
            throw new SecurityException(PKCS5KeyFactory.strings[16]);
    }

    protected SecretKey engineGenerateSecret(KeySpec keySpec) throws 
    InvalidKeySpecException {
        // Only PKCS5KeySpec is accepted; a null spec or any other KeySpec type gets
        // InvalidKeySpecException with strings[12].
        if (keySpec != null && keySpec instanceof PKCS5KeySpec) {
            return new PKCS5Key((PKCS5KeySpec)keySpec);
         } else {
            throw new 
InvalidKeySpecException(PKCS5KeyFactory.strings[12]);
        }
    }

    protected KeySpec engineGetKeySpec(SecretKey pbeKey, Class keySpecClass) throws InvalidKeySpecException {
 try{
  // A key qualifies only if its algorithm equals, ignoring case, one of ten table entries (indices
  // 15, 5, 8, 6, 4, 1, 9, 3, 7, 11) and its format equals strings[2]; otherwise strings[10] is
  // reported. engineTranslateKey tests the same ten names, so both lists must change together.
  if (pbeKey != null && pbeKey instanceof SecretKey
    && (pbeKey.getAlgorithm().equalsIgnoreCase(PKCS5KeyFactory.strings[15]) 
     || pbeKey.getAlgorithm().equalsIgnoreCase(PKCS5KeyFactory.strings[5])
     || pbeKey.getAlgorithm().equalsIgnoreCase(PKCS5KeyFactory.strings[8])
     || pbeKey.getAlgorithm().equalsIgnoreCase(PKCS5KeyFactory.strings[6])
     || pbeKey.getAlgorithm().equalsIgnoreCase(PKCS5KeyFactory.strings[4])
     || pbeKey.getAlgorithm().equalsIgnoreCase(PKCS5KeyFactory.strings[1])
     || pbeKey.getAlgorithm().equalsIgnoreCase(PKCS5KeyFactory.strings[9])
     || pbeKey.getAlgorithm().equalsIgnoreCase(PKCS5KeyFactory.strings[3])
     || pbeKey.getAlgorithm().equalsIgnoreCase(PKCS5KeyFactory.strings[7])
     || pbeKey.getAlgorithm().equalsIgnoreCase(PKCS5KeyFactory.strings[11]))
    && pbeKey.getFormat().equalsIgnoreCase(PKCS5KeyFactory.strings[2]))
  {
     // The requested spec class must be assignable to the class loaded by the name in strings[13];
     // if that name cannot be loaded, the ClassNotFoundException becomes an
     // InvalidKeySpecException below.
     Class cl = Class.forName(PKCS5KeyFactory.strings[13]);
     if (keySpecClass != null && cl.isAssignableFrom(keySpecClass)) {
      byte [] encoded = pbeKey.getEncoded();
      DerInputStream derin = null;
      byte [] passwordBytes = null;
      try {
       derin = new DerInputStream(encoded);
       // Reading follows the order PKCS5Key.getEncoded writes: first an octet string of password
       // bytes, then a printable string with the algorithm name.
       passwordBytes = derin.getOctetString();
      } catch (java.io.IOException e) {
       throw new 
InvalidKeySpecException(PKCS5KeyFactory.strings[14]);
      }

             char [] password = new char[passwordBytes.length];
      for (int i = 0; i < password.length; ++i) {
       // Only the low 7 bits are kept, so a byte of 65 becomes 'A' and any byte whose top bit is
       // set loses that bit.
       password[i] = (char)(passwordBytes[i] & 127);
      }

      String algorithm;
      try {
       algorithm = derin.getDerValue().getPrintableString();
      } 
      catch (java.io.IOException e) {
       throw new 
InvalidKeySpecException(PKCS5KeyFactory.strings[14]);
      }
      // PKCS5KeySpec clones the password array, so the local arrays can be blanked right after
      // without touching the spec.
      PKCS5KeySpec spec = 
        new PKCS5KeySpec(password, algorithm);
      java.util.Arrays.fill(password, ' ');
      java.util.Arrays.fill(passwordBytes, (byte)0);
      return spec;
     } else {
      throw new 
InvalidKeySpecException(PKCS5KeyFactory.strings[12]);
     }
  } else {
   throw new 
InvalidKeySpecException(PKCS5KeyFactory.strings[10]);
  }
 } catch (ClassNotFoundException cnfe) {
  // The message is strings[0] followed by the missing class's own message.
  throw new 
InvalidKeySpecException(PKCS5KeyFactory.strings[0] 
   + cnfe.getMessage());
 }

    }

    protected SecretKey engineTranslateKey(SecretKey key) throws InvalidKeyException {
 try{
  // A null key is rejected first, which keeps getAlgorithm and getFormat from being called on
  // null; the rest is the same ten-name and format test as in engineGetKeySpec.
  if (key == null || 
    (!key.getAlgorithm().equalsIgnoreCase(PKCS5KeyFactory.strings[15]) 
      && !key.getAlgorithm().equalsIgnoreCase(PKCS5KeyFactory.strings[5])
      && !key.getAlgorithm().equalsIgnoreCase(PKCS5KeyFactory.strings[8])
      && !key.getAlgorithm().equalsIgnoreCase(PKCS5KeyFactory.strings[6])
      && !key.getAlgorithm().equalsIgnoreCase(PKCS5KeyFactory.strings[4])
      && !key.getAlgorithm().equalsIgnoreCase(PKCS5KeyFactory.strings[1])
      && !key.getAlgorithm().equalsIgnoreCase(PKCS5KeyFactory.strings[9])
      && !key.getAlgorithm().equalsIgnoreCase(PKCS5KeyFactory.strings[3])
      && !key.getAlgorithm().equalsIgnoreCase(PKCS5KeyFactory.strings[7])
      && !key.getAlgorithm().equalsIgnoreCase(PKCS5KeyFactory.strings[11])
   ) || !key.getFormat().equalsIgnoreCase(PKCS5KeyFactory.strings[2]))
  {
   throw new 
InvalidKeyException(PKCS5KeyFactory.strings[10]);
  }


  // A PKCS5Key is returned unchanged rather than copied.
  if (key instanceof PKCS5Key) {
   return key;
  }
  // Any other qualifying key is decoded into a PKCS5KeySpec and rebuilt as a fresh PKCS5Key; this
  // succeeds only when the class named by strings[13] is assignable from PKCS5KeySpec.
  return engineGenerateSecret(
    engineGetKeySpec(key, 
    PKCS5KeySpec.class));
 } catch (InvalidKeySpecException ikse) {
  // Any InvalidKeySpecException from that round trip is rethrown as InvalidKeyException, with
  // strings[17] prefixed to its message.
  throw new 
InvalidKeyException(PKCS5KeyFactory.strings[17] 
   + ikse.getMessage());
 }
    }

    private static final String[] strings;
    // Builds the string table by XOR-decoding each entry.
    static 
    {
        // j starts at -1, so the default branch stores index 0 and sets j to 0. Each case n then
        // stores index n+1 and advances, and case 16 stores index 17 and ends the loop, filling
        // all 18 slots in order. Masks repeat every 5 characters.
        String values[] = new String[18];
        int i = 0;
        String s = "";
        int j = -1;
        do
        {
            char chars[] = s.toCharArray();
            int k = chars.length;
            for(int l = 0; k > l; l++)
            {
                char c = chars[l];
                byte mask;
                switch(l % 5)
                {
                case 0:
                    mask = 120;
                    break;

                case 1:
                    mask = 96;
                    break;

                case 2:
                    mask = 115;
                    break;

                case 3:
                    mask = 32;
                    break;

                default:
                    mask = 76;
                    break;
                }
                chars[l] = (char)(c ^ mask);
            }

            s = (new String(chars)).intern();
            switch(j)
            {
            case 0:
                values[i] = s;
                i = 2;
                s = "";
                j = 1;
                continue;

            case 1:
                values[i] = s;
                i = 3;
                s = "";
                j = 2;
                continue;

            case 2:
                values[i] = s;
                i = 4;
                s = "";
                j = 3;
                continue;

            case 3:
                values[i] = s;
                i = 5;
                s = "";
                j = 4;
                continue;

            case 4:
                values[i] = s;
                i = 6;
                s = "";
                j = 5;
                continue;

            case 5:
                values[i] = s;
                i = 7;
                s = "";
                j = 6;
                continue;

            case 6:
                values[i] = s;
                i = 8;
                s = "";
                j = 7;
                continue;

            case 7:
                values[i] = s;
                i = 9;
                s = "";
                j = 8;
                continue;

            case 8:
                values[i] = s;
                i = 10;
                s = "";
                j = 9;
                continue;

            case 9:
                values[i] = s;
                i = 11;
                s = "";
                j = 10;
                continue;

            case 10:
                values[i] = s;
                i = 12;
                s = "";
                j = 11;
                continue;

            case 11:
                values[i] = s;
                i = 13;
                s = "";
                j = 12;
                continue;

            case 12:
                values[i] = s;
                i = 14;
                s = "";
                j = 13;
                continue;

            case 13:
                values[i] = s;
                i = 15;
                s = "";
                j = 14;
                continue;

            case 14:
                values[i] = s;
                i = 16;
                s = "";
                j = 15;
                continue;

            case 15:
                values[i] = s;
                i = 17;
                s = "";
                j = 16;
                continue;

            case 16:
                values[i] = s;
                break;

            default:
                values[i] = s;
                i = 1;
                s = "";
                j = 0;
                continue;
            }
            break;
        } while(true);
        strings = values;
    }
}
