/*
 * Key generator for the cipher above that hands all work to a RandomKeyHolder created with the
 * algorithm name in strings[1]. It accepts only a SecureRandom or a key size, and
 * engineGenerateKey returns whatever key the holder produces.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public final class ARCFOURKeyGenerator extends KeyGeneratorSpi {
   /**
    * Receives every init call and each key request, so its settings persist between calls.
    */
   private RandomKeyHolder delegate;
   private static final String[] strings;

   public ARCFOURKeyGenerator() {
      // Construction fails with SecurityException unless IBMJCE.isVerified accepts this class.
      if (!IBMJCE.isVerified(this.getClass())) {
         throw new SecurityException(strings[2]);
      } else {
         delegate = new RandomKeyHolder(strings[1]);
      }
   }

   protected void engineInit(SecureRandom random) {
      delegate.setRandom(random);
   }

   protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
      // Parameter specs are never accepted; callers must use the key-size or random-only init.
      throw new InvalidAlgorithmParameterException(strings[0]);
   }

   protected void engineInit(int keysize, SecureRandom random) {
      delegate.init(keysize, random);
   }

   protected SecretKey engineGenerateKey() {
      return delegate.generateKey();
   }

   static {
      // Fills the three-entry string table in slot order 0, 1, 2, with one decoded and interned
      // string per loop pass, leaving after slot 2.
      String[] table = new String[3];
      String[] target = table;
      int slot = 0;
      String encoded = "";
      int state = -1;

      decode:
      while(true) {
         char[] chars = encoded.toCharArray();

         // each character is XORed with a five-value repeating mask
         for(int pos = 0; pos < chars.length; ++pos) {
            int mask;
            switch(pos % 5) {
            case 0:
               mask = 93;
               break;
            case 1:
               mask = 47;
               break;
            case 2:
               mask = 13;
               break;
            case 3:
               mask = 31;
               break;
            default:
               mask = 73;
            }

            chars[pos] = (char)(chars[pos] ^ mask);
         }

         String decoded = (new String(chars)).intern();
         switch(state) {
         case 0:
            target[slot] = decoded;
            target = table;
            slot = 2;
            encoded = "";
            state = 1;
            break;
         case 1:
            target[slot] = decoded;
            break decode;
         default:
            target[slot] = decoded;
            target = table;
            slot = 1;
            encoded = "";
            state = 0;
         }
      }

      strings = table;
   }
}
