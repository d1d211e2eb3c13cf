/*
 * Carries a password and algorithm name between PKCS5KeyFactory and PKCS5Key. The constructor
 * validates and copies both, the getters return fresh copies, and finalize blanks the stored
 * password.
 */
package com.ibm.crypto.provider;

import java.security.spec.KeySpec;
import java.util.Arrays;

public class PKCS5KeySpec implements KeySpec {
 
    private char[] password;
    private String algorithm;

    public PKCS5KeySpec(char[] password, String algorithm) {
 // The password is checked first, so a null or empty password reports strings[0] even if the
 // algorithm is also missing; a null or empty algorithm then reports strings[1].
 if (password != null && password.length != 0) {
  // Cloning lets the caller wipe its own array after construction, as PKCS5KeyFactory does.
  this.password = password.clone();
  if (algorithm == null || algorithm.length() == 0) {
   throw new 
IllegalArgumentException(PKCS5KeySpec.strings[1]);
  } else {
   this.algorithm = new String(algorithm);
  }
 } else {
  throw new IllegalArgumentException(PKCS5KeySpec.strings[0]);
 }
    }

    /**
     * Each call returns a new copy, so PKCS5Key can blank what it receives without altering this
     * spec.
     */
    public final synchronized char [] getPassword() {
 return password.clone();
    }

    public final String getAlgorithm() {
 return new String(algorithm);
    }

    protected void finalize() {
 if (password != null) {
  Arrays.fill(password, ' ');
  password = null;
 }
    }

    private static final String[] strings;
    // Builds the string table by XOR-decoding each entry.
    static 
    {
        // The first pass (j = -1) stores index 0, and the case-0 pass stores index 1 and ends the
        // loop.
        String values[] = new String[2];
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
                    mask = 31;
                    break;

                case 1:
                    mask = 30;
                    break;

                case 2:
                    mask = 14;
                    break;

                case 3:
                    mask = 64;
                    break;

                default:
                    mask = 11;
                    break;
                }
                chars[l] = (char)(c ^ mask);
            }

            s = (new String(chars)).intern();
            switch(j)
            {
            case 0:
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
