/*
 * Derives the 48-byte master secret as a KeyGeneratorSpi from a TlsMasterSecretParameterSpec, the
 * only init form that does not throw. engineInit checks the premaster key's format, copies an
 * extractable PKCS#11 key into raw form to prove it can be read, and packs and range-checks the
 * protocol version. It stores the spec, the version and a conversion flag for engineGenerateKey.
 * That method then runs the TLS 1.2 PRF with the spec's hash settings, the TLS 1.0 PRF, or three
 * nested-digest rounds. It wraps the result, with any version read from the premaster, in a
 * TlsMasterSecretKey.
 */
package com.ibm.crypto.provider;

import com.ibm.crypto.pkcs11impl.provider.PKCS11SecretKey;

import ibm.security.internal.interfaces.TlsMasterSecret;
import ibm.security.internal.spec.TlsMasterSecretParameterSpec;

import java.security.DigestException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class TlsMasterSecretGenerator extends KeyGeneratorSpi {
   /**
    * Major version in the high byte and minor in the low byte; for example 3.3 packs to (3 << 8) |
    * 3 = 771.
    */
   private int protocolVersion;
   private TlsMasterSecretParameterSpec parameterSpec;
   /**
    * Set when engineInit had to copy a PKCS#11 premaster into a SecretKeySpec. The spec still
    * holds the original key, so engineGenerateKey repeats that copy.
    */
   private boolean premasterConverted = false;
   private static final String unsupportedMessage;
   private static final String[] strings;

   static {
      unsupportedMessage = decode("");
      strings = new String[] {
         decode(""), decode(""), decode(""), decode(""), decode(""),
         decode(""), decode(""), decode(""), decode(""), decode("")
      };
   }

   // Strings are stored XOR-masked with a five-value cycling mask.
   private static String decode(String masked) {
      char[] chars = masked.toCharArray();
      for (int index = 0; index < chars.length; index++) {
         int mask;
         switch (index % 5) {
            case 0:
               mask = 120;
               break;
            case 1:
               mask = 117;
               break;
            case 2:
               mask = 27;
               break;
            case 3:
               mask = 90;
               break;
            default:
               mask = 46;
               break;
         }
         chars[index] = (char) (chars[index] ^ mask);
      }
      // Interning makes equal decoded strings share one instance.
      return new String(chars).intern();
   }

   public TlsMasterSecretGenerator() {
      // The constructor refuses to build when IBMJCE.isVerified reports false for this class.
      if (!IBMJCE.isVerified(this.getClass())) {
         throw new SecurityException(strings[0]);
      }
   }

   @Override
   protected void engineInit(SecureRandom random) {
      // A generator with no parameter spec has no premaster or randoms to work from, so
      // random-only init fails at once.
      throw new InvalidParameterException(unsupportedMessage);
   }

   @Override
   protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) throws InvalidAlgorithmParameterException {
      if (!(spec instanceof TlsMasterSecretParameterSpec)) {
         throw new InvalidAlgorithmParameterException(unsupportedMessage);
      } else {
         this.parameterSpec = (TlsMasterSecretParameterSpec)spec;
         // A key already in the strings[7] format is used as given; any other format is accepted
         // only from a PKCS#11 key.
         if (!strings[7].equals(this.parameterSpec.getPremasterSecret().getFormat())) {
            SecretKey premasterSecret = this.parameterSpec.getPremasterSecret();
            if (!(premasterSecret instanceof PKCS11SecretKey)) {
               throw new InvalidAlgorithmParameterException(strings[8]);
            }

            // A PKCS#11 key is accepted only if its raw bytes can be extracted.
            try {
               // Any exception here, including SecretKeySpec rejecting a null encoding, is turned
               // into the same InvalidAlgorithmParameterException.
               premasterSecret = new SecretKeySpec(premasterSecret.getEncoded(), premasterSecret.getAlgorithm());
               if (!strings[7].equals(premasterSecret.getFormat())) {
                  throw new InvalidAlgorithmParameterException(strings[8]);
               }

               this.premasterConverted = true;
            } catch (Exception e) {
               throw new InvalidAlgorithmParameterException(strings[8]);
            }
         }

         // Accepted range: 0x0300 (SSL 3.0) to 0x0303 (TLS 1.2).
         this.protocolVersion = this.parameterSpec.getMajorVersion() << 8 | this.parameterSpec.getMinorVersion();
         // A spec of 3.4 packs to 772 and is rejected, as is 2.0, which packs to 512.
         if (this.protocolVersion < 768 || this.protocolVersion > 771) {
            throw new InvalidAlgorithmParameterException(strings[9]);
         }
      }
   }

   @Override
   protected void engineInit(int keySize, SecureRandom random) {
      throw new InvalidParameterException(unsupportedMessage);
   }

   @Override
   protected SecretKey engineGenerateKey() {
      // The spec form of engineInit must succeed before a key can be generated.
      if (this.parameterSpec == null) {
         throw new IllegalStateException(strings[5]);
      } else {
         SecretKey premasterSecret = this.parameterSpec.getPremasterSecret();
         if (this.premasterConverted && premasterSecret instanceof PKCS11SecretKey) {
            try {
               premasterSecret = new SecretKeySpec(premasterSecret.getEncoded(), premasterSecret.getAlgorithm());
            } catch (Exception e) {
            }
         }

         byte[] premaster = premasterSecret.getEncoded();
         int minorVersion;
         int majorVersion;
         // Only for the algorithm named by strings[2] do the first two premaster bytes give the
         // version stored in the result; other keys report -1 for both.
         if (premasterSecret.getAlgorithm().equals(strings[2])) {
            majorVersion = premaster[0] & 255;
            minorVersion = premaster[1] & 255;
         } else {
            majorVersion = -1;
            minorVersion = -1;
         }

         byte[] masterSecret;
         try {
            byte[] clientRandom = this.parameterSpec.getClientRandom();
            byte[] serverRandom = this.parameterSpec.getServerRandom();
            String cipherName = this.parameterSpec.getCipherName();
            // Every version from 769 up uses a PRF. At 768 the PRF is still used when the cipher
            // name matches strings[3] or strings[6]; otherwise the nested-digest path runs.
            if (this.protocolVersion >= 769 || cipherName.equals(strings[3]) || cipherName.equals(strings[6])) {
               // TLS: master secret from the PRF over the concatenated randoms
               byte[] seed = TlsPrfKeyGenerator.concat(clientRandom, serverRandom);
               // At 771 the PRF takes the spec's hash algorithm, hash length and block size, while
               // 769 and 770 use the fixed TLS 1.0 PRF; both use the empty label and ask for 48
               // bytes.
               masterSecret = this.protocolVersion >= 771 ? TlsPrfKeyGenerator.prf(premaster, TlsPrfKeyGenerator.emptyLabel, seed, 48, this.parameterSpec.getPRFHashAlg(), this.parameterSpec.getPRFHashLength(), this.parameterSpec.getPRFBlockSize()) : TlsPrfKeyGenerator.tls10Prf(premaster, TlsPrfKeyGenerator.emptyLabel, seed, 48);
            } else {
               // SSL 3.0: three rounds of nested digests, 16 bytes each
               masterSecret = new byte[48];
               MessageDigest outerDigest = MessageDigest.getInstance(strings[4]);
               MessageDigest innerDigest = MessageDigest.getInstance(strings[1]);
               // digest(buf, offset, len) throws DigestException when len is shorter than the
               // digest's output, so the inner digest must produce at most 20 bytes.
               byte[] innerHash = new byte[20];

               for(int round = 0; round < 3; ++round) {
                  // digest() resets each MessageDigest, so every round starts fresh, with
                  // patterns[round] before the premaster and both randoms.
                  innerDigest.update(TlsPrfKeyGenerator.patterns[round]);
                  innerDigest.update(premaster);
                  innerDigest.update(clientRandom);
                  innerDigest.update(serverRandom);
                  innerDigest.digest(innerHash, 0, innerHash.length);
                  outerDigest.update(premaster);
                  outerDigest.update(innerHash);
                  // round << 4 writes at offsets 0, 16 and 32, filling all 48 bytes; an outer
                  // digest longer than 16 bytes would raise DigestException.
                  outerDigest.digest(masterSecret, round << 4, 16);
               }
            }

            return new TlsMasterSecretKey(masterSecret, majorVersion, minorVersion);
         } catch (NoSuchAlgorithmException e) {
            throw new ProviderException(e);
         } catch (DigestException e) {
            throw new ProviderException(e);
         }
      }
   }

   /**
    * Holds the derived master secret together with the version read from the premaster, or -1 for
    * both when none was read.
    */
   static final class TlsMasterSecretKey implements TlsMasterSecret {
      private byte[] key;
      private final int majorVersion;
      private final int minorVersion;
      private static final String[] strings;

      static {
         strings = new String[] { decode(""), decode("") };
      }

      // Strings are stored XOR-masked with a five-value cycling mask.
      private static String decode(String masked) {
         char[] chars = masked.toCharArray();
         for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 5) {
               case 0:
                  mask = 111;
                  break;
               case 1:
                  mask = 38;
                  break;
               case 2:
                  mask = 22;
                  break;
               case 3:
                  mask = 5;
                  break;
               default:
                  mask = 104;
                  break;
            }
            chars[index] = (char) (chars[index] ^ mask);
         }
         return new String(chars).intern();
      }

      TlsMasterSecretKey(byte[] key, int majorVersion, int minorVersion) {
         this.key = key;
         this.majorVersion = majorVersion;
         this.minorVersion = minorVersion;
      }

      public int getMajorVersion() {
         return this.majorVersion;
      }

      public int getMinorVersion() {
         return this.minorVersion;
      }

      @Override
      public String getAlgorithm() {
         return strings[0];
      }

      @Override
      public String getFormat() {
         return strings[1];
      }

      @Override
      public byte[] getEncoded() {
         // Returns a copy, so callers cannot alter the stored secret through the returned array.
         return this.key.clone();
      }
   }
}
