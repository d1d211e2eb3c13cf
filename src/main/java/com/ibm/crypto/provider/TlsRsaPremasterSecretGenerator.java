/*
 * Produces the RSA premaster secret as a KeyGeneratorSpi. engineInit accepts only a
 * TlsRsaPremasterSecretParameterSpec and keeps it with the caller's SecureRandom.
 * engineGenerateKey then returns the spec's encoded secret, or 48 fresh random bytes whose first
 * two hold the spec's major and minor version, wrapped in a SecretKeySpec named by strings[0].
 */
package com.ibm.crypto.provider;

import ibm.security.internal.spec.TlsRsaPremasterSecretParameterSpec;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class TlsRsaPremasterSecretGenerator extends KeyGeneratorSpi {
   private static final String unsupportedMessage;
   private TlsRsaPremasterSecretParameterSpec parameterSpec;
   private SecureRandom random;
   private static final String[] strings;

   static {
      unsupportedMessage = decode("");
      strings = new String[] { decode(""), decode(""), decode("") };
   }

   // Strings are stored XOR-masked with a five-value cycling mask.
   private static String decode(String masked) {
      char[] chars = masked.toCharArray();
      for (int index = 0; index < chars.length; index++) {
         int mask;
         switch (index % 5) {
            case 0:
               mask = 59;
               break;
            case 1:
               mask = 55;
               break;
            case 2:
               mask = 105;
               break;
            case 3:
               mask = 3;
               break;
            default:
               mask = 78;
               break;
         }
         chars[index] = (char) (chars[index] ^ mask);
      }
      return new String(chars).intern();
   }

   public TlsRsaPremasterSecretGenerator() {
      // Construction fails with SecurityException when IBMJCE.isVerified reports false for this
      // class.
      if (!IBMJCE.isVerified(this.getClass())) {
         throw new SecurityException(strings[2]);
      }
   }

   @Override
   protected void engineInit(SecureRandom random) {
      // Without the parameter spec there is no version to embed, so this init form is rejected.
      throw new InvalidParameterException(unsupportedMessage);
   }

   @Override
   protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) throws InvalidAlgorithmParameterException {
      if (!(spec instanceof TlsRsaPremasterSecretParameterSpec)) {
         throw new InvalidAlgorithmParameterException(unsupportedMessage);
      } else {
         this.parameterSpec = (TlsRsaPremasterSecretParameterSpec)spec;
         // random may be null; engineGenerateKey then creates a SecureRandom on first use and
         // keeps it for later calls.
         this.random = random;
      }
   }

   @Override
   protected void engineInit(int keySize, SecureRandom random) {
      throw new InvalidParameterException(unsupportedMessage);
   }

   @Override
   protected SecretKey engineGenerateKey() {
      if (this.parameterSpec == null) {
         // Thrown when no spec has been set, so a successful spec init must come first.
         throw new IllegalStateException(strings[1]);
      } else {
         byte[] secret = this.parameterSpec.getEncodedSecret();
         // A secret already present in the spec is returned unchanged, without version bytes
         // written into it; only a null one leads to generation, which is new random data on each
         // call.
         if (secret == null) {
            if (this.random == null) {
               this.random = new SecureRandom();
            }

            // 48 random bytes, the first two carrying the client version
            secret = new byte[48];
            this.random.nextBytes(secret);
            // The casts keep only the low 8 bits, so version 3.3 gives leading bytes 0x03 0x03 and
            // overwrite the random values there.
            secret[0] = (byte)this.parameterSpec.getMajorVersion();
            secret[1] = (byte)this.parameterSpec.getMinorVersion();
         }

         return new SecretKeySpec(secret, strings[0]);
      }
   }
}
