/*
 * Holds a password-based secret key as bytes plus an algorithm name. The constructor takes both
 * from a PKCS5KeySpec after checking the password characters. getEncoded packs them as a DER octet
 * string followed by a DER printable string. equals compares that encoding and the algorithm name,
 * while hashCode mixes the key bytes with the algorithm name. Error texts and the format name come
 * from the static strings table, and finalize zeroes the key bytes.
 */
package com.ibm.crypto.provider;

class PKCS5Key implements javax.crypto.SecretKey {
 static final long serialVersionUID = -3471069256160399636L;
 private byte [] key;
 private String algorithm;

 /**
  * Each password character must be in 32..126 (printable ASCII), so a tab (9) throws before any
  * key bytes are stored.
  */
 public PKCS5Key(PKCS5KeySpec pbeKeySpec) throws 
java.security.spec.InvalidKeySpecException {
  char [] password = pbeKeySpec.getPassword();
  if (password != null) {
   for (int i = 0; i < password.length; ++i) {
    if (password[i] < 32 || password[i] > 126) 
     throw new 
java.security.spec.InvalidKeySpecException(PKCS5Key.strings[1]);

   }

   // Every accepted char is at most 126, so masking with 127 keeps its value; 'A' (65) becomes
   // byte 65.
   key = new byte[password.length];
   for(int i = 0; i < password.length; i++)
    key[i] = (byte)(password[i] & 127);
            // getPassword returns a copy, so this blanks only that copy and not the spec's own
            // array.
            java.util.Arrays.fill(password, ' ');

  } else {
   throw new 
java.security.spec.InvalidKeySpecException(PKCS5Key.strings[2]);

  }
  // The algorithm is read only after the password passes, so a spec failing both checks reports
  // the password error.
  String algorithmName = pbeKeySpec.getAlgorithm(); if (algorithmName != null) algorithm = algorithmName;
  else throw new 
java.security.spec.InvalidKeySpecException(PKCS5Key.strings[3]);

 }

 protected void finalize() {
        if (key != null) {
         java.util.Arrays.fill(key, (byte)0);
         key = null;
        }
 }

 /**
  * The octet string comes first and the printable string second, which is the order
  * PKCS5KeyFactory.engineGetKeySpec reads them back; an IOException from the DER writer yields
  * null instead of an encoding.
  */
 public synchronized byte[] getEncoded() {
  com.ibm.security.util.DerOutputStream out = new 
com.ibm.security.util.DerOutputStream();
  try {
   out.putOctetString(key);
   out.putPrintableString(algorithm);
  } catch (java.io.IOException e) {
   return null;
  }

  return out.toByteArray();
 }

 public String getAlgorithm() {
  return new String(algorithm);
 }

 public String getFormat() {
  return PKCS5Key.strings[0];
 }
    public int hashCode()
    {
        int sum = 0;
        // key[0] would be weighted by 0, so starting at 1 loses nothing; bytes {65,66,67} give
        // 66*1 + 67*2 = 200, which is then XORed with the lower-cased algorithm's hash so names
        // differing only in case hash alike.
        for (int i = 1; i < key.length; ++i) {
         sum += key[i] * i;
        }
        return sum ^ getAlgorithm().toLowerCase().hashCode();
    }

    public boolean equals(Object obj)
    {
     if (obj == this) return true;
     if (!(obj instanceof javax.crypto.SecretKey)) return false;
     javax.crypto.SecretKey that = (javax.crypto.SecretKey)obj;
     if (!that.getAlgorithm().equalsIgnoreCase(algorithm))
      return false;
     // After the case-insensitive algorithm check, the two keys match only if their getEncoded
     // arrays are byte-equal; the other key's encoding is zeroed once compared.
     byte [] thatKey = that.getEncoded();
            boolean equal = java.util.Arrays.equals(getEncoded(), thatKey);
            if (thatKey != null) java.util.Arrays.fill(thatKey, (byte)0);
            return equal;
    }

    private static final String[] strings;
    // Builds the string table by XOR-decoding each entry.
    static 
    {
        // j starts at -1, so the first pass takes the default branch and stores index 0; cases 0
        // and 1 store indices 1 and 2, and case 2 stores index 3 and leaves the loop. Each
        // character's mask depends on its position mod 5, so position 7 uses mask 25.
        String values[] = new String[4];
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
                    mask = 11;
                    break;

                case 1:
                    mask = 43;
                    break;

                case 2:
                    mask = 25;
                    break;

                case 3:
                    mask = 127;
                    break;

                default:
                    mask = 38;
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
