/*
 * Implements AES in GCM mode as a single-shot cipher: all plaintext or ciphertext must arrive in
 * one doFinal call, because both update methods throw, while additional authenticated data can be
 * supplied beforehand through updateAAD. The engineInit overloads set the direction, build or
 * accept a GCMParameterSpec, store it in params and pass key and spec to the AESGCMCrypt helper,
 * which performs encryption, decryption and tag handling. The doFinal methods size their buffers
 * from the tag length held in params. Encryption appends the tag and then refreshes params from
 * the helper's tag and IV, while decryption splits the trailing tag off the input and hands it to
 * the helper before decrypting.
 */
package com.ibm.crypto.provider;

import java.nio.ByteBuffer;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.AEADBadTagException;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.GCMParameterSpec;

public class AESGCMCipher extends CipherSpi implements HardwareCipher, GCMConstants {
   /**
    * Receives the key and spec at init, AAD from engineUpdateAAD and the tag before decryption; it
    * is created once in the constructor and reused across inits.
    */
   private AESGCMCrypt crypt = null;
   /**
    * True for DECRYPT_MODE and UNWRAP_MODE; it decides whether doFinal and engineGetOutputSize add
    * or subtract the tag length.
    */
   private boolean decrypting = false;
   /**
    * doFinal and engineGetOutputSize read the tag length from here, so an init that sets it must
    * come before them.
    */
   private AlgorithmParameters params;
   /**
    * Filled by the static initializer; index 3 names the AlgorithmParameters algorithm and the
    * other entries are exception messages.
    */
   private static final String[] strings;

   public AESGCMCipher() {
      // The class must pass the provider's verification check before the helper is created;
      // otherwise construction fails with a SecurityException.
      if (!IBMJCE.isVerified(this.getClass())) {
         throw new SecurityException(strings[5]);
      } else {
         this.crypt = new AESGCMCrypt();
      }
   }

   /**
    * Allocates an exactly sized array and delegates to the five-argument doFinal; with a 128-bit
    * (16-byte) tag, encrypting 20 bytes returns 36 and decrypting 36 bytes returns 20. Parameter
    * and short-buffer failures surface as IllegalBlockSizeException.
    */
   protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) throws IllegalBlockSizeException, BadPaddingException, AEADBadTagException {
      byte[] output = null;

      try {
         GCMParameterSpec spec = this.params.getParameterSpec(GCMParameterSpec.class);
         if (!this.decrypting) {
            output = new byte[inputLen + spec.getTLen() / 8];
         } else {
            // Input shorter than the tag cannot contain one, so it is rejected before a negative
            // array length is computed.
            if (inputLen < spec.getTLen() / 8) {
               throw new AEADBadTagException(strings[4]);
            }

            output = new byte[inputLen - spec.getTLen() / 8];
         }

         this.engineDoFinal(input, inputOffset, inputLen, output, 0);
         return output;
      } catch (InvalidParameterSpecException e) {
         throw new IllegalBlockSizeException(e.getMessage());
      } catch (ShortBufferException e) {
         throw new IllegalBlockSizeException(e.getMessage());
      }
   }

   /**
    * Writes into output starting at outputOffset and returns the byte count: inputLen plus the tag
    * length when encrypting, inputLen minus it when decrypting.
    */
   protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException, AEADBadTagException {
      if (!this.decrypting) {
         this.crypt.encrypt(input, inputOffset, inputLen, output, outputOffset);
         // The reported parameters come from what the helper actually used, so the tag length in
         // bits is the tag's byte length times 8.
         GCMParameterSpec resultSpec = new GCMParameterSpec(this.crypt.getTag().length * 8, this.crypt.getIV());
         if (output.length - outputOffset < inputLen + this.crypt.getTag().length) {
            throw new ShortBufferException(strings[6]);
         }

         try {
            // A fresh AlgorithmParameters replaces the old one, so engineGetParameters afterwards
            // returns the IV and tag length of this encryption.
            this.params = AlgorithmParameters.getInstance(strings[3]);
            this.params.init(resultSpec);
         } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e.getMessage());
         } catch (InvalidParameterSpecException e) {
            throw new RuntimeException(e.getMessage());
         }

         return inputLen + resultSpec.getTLen() / 8;
      } else {
         try {
            // The tag length comes from the params set at init; a 128-bit tag means the last 16
            // bytes of the input range are the tag.
            GCMParameterSpec spec = this.params.getParameterSpec(GCMParameterSpec.class);
            if (inputLen < spec.getTLen() / 8) {
               throw new AEADBadTagException(strings[4]);
            } else if (output.length - outputOffset < inputLen - spec.getTLen() / 8) {
               throw new ShortBufferException(strings[7]);
            } else {
               // the authentication tag is the trailing part of the input
               byte[] tag = new byte[spec.getTLen() / 8];
               // The tag starts tag-length bytes before the end of the range; with inputOffset 4,
               // inputLen 48 and a 16-byte tag, copying begins at index 36.
               System.arraycopy(input, inputOffset + inputLen - spec.getTLen() / 8, tag, 0, tag.length);
               // The tag is given to the helper before decrypt, which still receives the full
               // input range with the tag included.
               this.crypt.setTag(tag);
               this.crypt.decrypt(input, inputOffset, inputLen, output, outputOffset);
               return inputLen - spec.getTLen() / 8;
            }
         } catch (InvalidParameterSpecException e) {
            throw new RuntimeException(e.getMessage());
         }
      }
   }

   protected int engineGetBlockSize() {
      // AES always works on 16-byte blocks, whatever the key size.
      return 16;
   }

   protected byte[] engineGetIV() {
      return this.crypt.getIV();
   }

   /**
    * Since no data is buffered between calls, this is the exact output size for the given input
    * rather than an upper bound.
    */
   protected int engineGetOutputSize(int inputLen) {
      try {
         if (!this.decrypting) {
            return inputLen + this.params.getParameterSpec(GCMParameterSpec.class).getTLen() / 8;
         }

         return inputLen - this.params.getParameterSpec(GCMParameterSpec.class).getTLen() / 8;
      } catch (InvalidParameterSpecException e) {
         throw new ProviderException(strings[10]);
      }
   }

   protected AlgorithmParameters engineGetParameters() {
      return this.params;
   }

   protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
      // Only DECRYPT_MODE and UNWRAP_MODE select decryption; every other opmode encrypts.
      if (opmode != Cipher.DECRYPT_MODE && opmode != Cipher.UNWRAP_MODE) {
         this.decrypting = false;
      } else {
         this.decrypting = true;
      }

      if (key == null) {
         throw new InvalidKeyException(strings[2]);
      } else {
         // With no caller parameters, a random 16-byte IV and a 128-bit tag length are generated,
         // using a new SecureRandom when none is passed.
         byte[] iv = new byte[16];
         if (random == null) {
            random = new SecureRandom();
         }

         random.nextBytes(iv);
         GCMParameterSpec spec = new GCMParameterSpec(128, iv);

         try {
            this.params = AlgorithmParameters.getInstance(strings[3]);
            this.params.init(spec);
         } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e.getMessage());
         } catch (InvalidParameterSpecException e) {
            throw new RuntimeException(e.getMessage());
         }

         try {
            this.crypt.init(key, spec);
         } catch (InvalidAlgorithmParameterException e) {
         }
      }
   }

   /**
    * A supplied spec must be a GCMParameterSpec and is used as given; with no spec, a random
    * 16-byte IV and a 128-bit tag come from the caller's SecureRandom, and when both are null the
    * helper is initialized with the key alone.
    */
   protected void engineInit(int opmode, Key key, AlgorithmParameterSpec paramSpec, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
      if (opmode != Cipher.DECRYPT_MODE && opmode != Cipher.UNWRAP_MODE) {
         this.decrypting = false;
      } else {
         this.decrypting = true;
      }

      if (key == null) {
         throw new InvalidKeyException(strings[2]);
      } else {
         if (paramSpec != null) {
            if (!(paramSpec instanceof GCMParameterSpec)) {
               throw new InvalidAlgorithmParameterException(strings[1]);
            }

            try {
               this.params = AlgorithmParameters.getInstance(strings[3]);
               this.params.init(paramSpec);
            } catch (NoSuchAlgorithmException e) {
               throw new RuntimeException(e.getMessage());
            } catch (InvalidParameterSpecException e) {
               // Here a spec that AlgorithmParameters rejects is reported to the caller as
               // InvalidAlgorithmParameterException.
               throw new InvalidAlgorithmParameterException(e.getMessage());
            }

            this.crypt.init(key, (GCMParameterSpec)paramSpec);
         } else if (random == null) {
            this.crypt.init(key);
         } else {
            byte[] iv = new byte[16];
            random.nextBytes(iv);
            GCMParameterSpec spec = new GCMParameterSpec(128, iv);

            try {
               this.params = AlgorithmParameters.getInstance(strings[3]);
               this.params.init(spec);
            } catch (NoSuchAlgorithmException e) {
               throw new RuntimeException(e.getMessage());
            } catch (InvalidParameterSpecException e) {
               throw new InvalidAlgorithmParameterException(e.getMessage());
            }

            this.crypt.init(key, spec);
         }

      }
   }

   /**
    * Extracts a GCMParameterSpec and reuses the spec overload, so null parameters take its no-spec
    * path, and parameters that cannot yield a GCM spec are rejected.
    */
   protected void engineInit(int opmode, Key key, AlgorithmParameters parameters, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
      if (opmode != Cipher.DECRYPT_MODE && opmode != Cipher.UNWRAP_MODE) {
         this.decrypting = false;
      } else {
         this.decrypting = true;
      }

      if (key == null) {
         throw new InvalidKeyException(strings[2]);
      } else {
         GCMParameterSpec spec = null;
         if (parameters != null) {
            try {
               spec = parameters.getParameterSpec(GCMParameterSpec.class);
            } catch (InvalidParameterSpecException e) {
               throw new InvalidAlgorithmParameterException(strings[1]);
            }
         }

         this.engineInit(opmode, key, spec, random);
      }
   }

   protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
   }

   protected void engineSetPadding(String padding) throws NoSuchPaddingException {
   }

   /**
    * All data has to go through doFinal, so both update overloads always throw ProviderException.
    */
   protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
      throw new ProviderException(strings[0]);
   }

   protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException {
      throw new ProviderException(strings[0]);
   }

   protected void engineUpdateAAD(byte[] src, int offset, int len) {
      // The AAD range is copied into an array of exactly len bytes before it is handed to the
      // helper.
      byte[] aad = new byte[len];
      System.arraycopy(src, offset, aad, 0, len);
      this.crypt.updateAAD(aad);
   }

   protected void engineUpdateAAD(ByteBuffer src) {
      // Reads every remaining byte, which moves the buffer's position up to its limit.
      byte[] aad = new byte[src.remaining()];
      src.get(aad, 0, aad.length);
      this.crypt.updateAAD(aad);
   }

   protected int engineGetKeySize(Key key) throws InvalidKeyException {
      // The key size is the encoded length checked against the AES sizes and returned in bits; a
      // 32-byte key gives 32 << 3 = 256.
      byte[] encoded = key.getEncoded();
      if (!AESCrypt.isValidKeySize(encoded.length)) {
         throw new InvalidKeyException(strings[9] + encoded.length + strings[8]);
      } else {
         return encoded.length << 3;
      }
   }

   // Decodes the XOR-masked message table.
   static {
      // Eleven slots, one for each index read through strings.
      String[] created = new String[11];
      String[] table = created;
      int startIndex = 0;
      String next = "";
      // Starting at -1 sends the first pass through the default branch, which stores at index 0
      // and moves to index 1; each later case stores at the current index and advances, until case
      // 9 fills index 10.
      int state = -1;
      String[] target = table;
      String current = next;
      int index = startIndex;

      decode:
      while (true) {
         char[] chars = current.toCharArray();
         int length = chars.length;
         int pos = 0;

         while (length > pos) {
            char ch = chars[pos];
            byte mask;
            // Each character is XORed with one of five masks chosen by its position modulo 5, so
            // the mask pattern repeats every five characters.
            switch(pos % 5) {
            case 0:
               mask = 107;
               break;
            case 1:
               mask = 117;
               break;
            case 2:
               mask = 109;
               break;
            case 3:
               mask = 110;
               break;
            default:
               mask = 21;
            }

            chars[pos] = (char)(ch ^ mask);
            ++pos;
         }

         // Interning makes equal decoded strings share a single instance.
         String decoded = (new String(chars)).intern();
         int decodedLength = length;
         switch(state) {
         case 0:
            target[index] = decoded;
            target = table;
            index = 2;
            next = "";
            state = 1;
            break;
         case 1:
            target[index] = decoded;
            target = table;
            index = 3;
            next = "";
            state = 2;
            break;
         case 2:
            target[index] = decoded;
            target = table;
            index = 4;
            next = "";
            state = 3;
            break;
         case 3:
            target[index] = decoded;
            target = table;
            index = 5;
            next = "";
            state = 4;
            break;
         case 4:
            target[index] = decoded;
            target = table;
            index = 6;
            next = "";
            state = 5;
            break;
         case 5:
            target[index] = decoded;
            target = table;
            index = 7;
            next = "";
            state = 6;
            break;
         case 6:
            target[index] = decoded;
            target = table;
            index = 8;
            next = "";
            state = 7;
            break;
         case 7:
            target[index] = decoded;
            target = table;
            index = 9;
            next = "";
            state = 8;
            break;
         case 8:
            target[index] = decoded;
            target = table;
            index = 10;
            next = "";
            state = 9;
            break;
         case 9:
            target[index] = decoded;
            // The table is published only after all eleven slots are filled.
            strings = table;
            break decode;
         default:
            target[index] = decoded;
            target = table;
            index = 1;
            next = "";
            state = 0;
         }

         current = next;
      }
   }
}
