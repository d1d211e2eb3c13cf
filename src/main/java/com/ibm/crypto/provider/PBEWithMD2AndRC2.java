/*
 * Implements a password-based CipherSpi that derives an RC2 key and IV from a password key plus an
 * 8-byte salt by iterated hashing, then sends every update, doFinal, block-size, output-size and
 * IV call to an RC2 delegate. The AlgorithmParameterSpec overload of engineInit is where salt and
 * iterationCount are set and the delegate is keyed; the other two engineInit overloads funnel into
 * it. engineGetParameters reports the salt and count chosen there, so the other side can repeat
 * the derivation. Wrap and unwrap run engineDoFinal over encoded key bytes. A static block fills
 * the strings table used for names and messages.
 */
package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

public final class PBEWithMD2AndRC2 extends CipherSpi {
   /**
    * Default count used when engineInit gets no parameters; replaced only by a positive count
    * taken from a PBEParameterSpec.
    */
   protected int iterationCount = 10;
   /**
    * Stays null until engineInit runs, which makes engineGetParameters return null; afterwards it
    * always holds 8 bytes, either random or taken from the caller's spec.
    */
   protected byte[] salt;
   /**
    * RC2 delegate that receives every data operation and is re-keyed on each engineInit.
    */
   protected RC2 cipher;
   /**
    * Table filled once by the static block; code throughout reads it by fixed index.
    */
   private static final String[] strings;

   /**
    * The class must pass IBMJCE.isVerified or construction fails with SecurityException. The
    * delegate's mode and padding names are the same strings[1] and strings[10] that engineSetMode
    * and engineSetPadding accept.
    */
   public PBEWithMD2AndRC2() throws NoSuchAlgorithmException, NoSuchPaddingException {
      if (!IBMJCE.isVerified(this.getClass())) {
         throw new SecurityException(strings[11]);
      } else {
         this.cipher = new RC2(strings[1], strings[10]);
      }
   }

   /**
    * Accepts only null or strings[1] in any letter case, the mode already given to the delegate,
    * so this can reject a mode but never change it.
    */
   protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
      if (mode != null && !mode.equalsIgnoreCase(strings[1])) {
         throw new NoSuchAlgorithmException(strings[0] + mode);
      }
   }

   /**
    * Like engineSetMode: only null or strings[1]0 is accepted, matching the delegate's padding,
    * and nothing is stored.
    */
   protected void engineSetPadding(String padding) throws NoSuchPaddingException {
      if (padding != null && !padding.equalsIgnoreCase(strings[10])) {
         throw new NoSuchPaddingException(strings[9] + padding);
      }
   }

   protected int engineGetBlockSize() {
      return this.cipher.engineGetBlockSize();
   }

   protected int engineGetOutputSize(int inputLen) {
      return this.cipher.engineGetOutputSize(inputLen);
   }

   protected byte[] engineGetIV() {
      return this.cipher.engineGetIV();
   }

   /**
    * Packs the current salt and iteration count into an AlgorithmParameters object. Its checked
    * lookup and init exceptions are rethrown unchecked, because this method cannot declare them.
    */
   protected AlgorithmParameters engineGetParameters() {
      if (this.salt == null) {
         return null;
      } else {
         PBEParameterSpec spec = new PBEParameterSpec(this.salt, this.iterationCount);
         AlgorithmParameters params = null;

         try {
            params = AlgorithmParameters.getInstance(strings[16], strings[3]);
            params.init(spec);
         } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(strings[15]);
         } catch (InvalidParameterSpecException e) {
            throw new RuntimeException(spec.getClass() + strings[14]);
         } catch (NoSuchProviderException e) {
            throw new RuntimeException(strings[13]);
         }

         return params;
      }
   }

   /**
    * Without parameters only encrypt or wrap can work, since decryption needs the sender's salt.
    * Those modes continue with a null spec, which makes a fresh random salt.
    */
   protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
      if (opmode != Cipher.DECRYPT_MODE && opmode != Cipher.UNWRAP_MODE) {
         try {
            // The null spec cannot trigger the parameter checks, so any
            // InvalidAlgorithmParameterException is rethrown unchecked.
            this.engineInit(opmode, key, (AlgorithmParameterSpec)null, random);
         } catch (InvalidAlgorithmParameterException e) {
            throw new RuntimeException(e.getMessage());
         }
      } else {
         throw new InvalidKeyException(strings[6]);
      }
   }

   /**
    * Validates mode, key and parameters, fixes salt and iteration count, derives key and IV, then
    * initialises the delegate. A later call replaces the salt and count left by an earlier one.
    */
   protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
      // decryption and unwrapping need the salt and iteration count from the parameters
      if ((opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) && params == null) {
         throw new InvalidAlgorithmParameterException(strings[6]);
      } else {
         try {
            // A null key, or one whose upper-cased algorithm name does not start with strings[8],
            // is rejected before any salt is chosen.
            if (key == null || !key.getAlgorithm().toUpperCase().startsWith(strings[8])) {
               throw new InvalidKeyException(strings[4]);
            }

            byte[] buffer;
            // A null spec can only reach here in encrypt or wrap mode; the 8 random bytes become
            // the salt that engineGetParameters reports, and iterationCount keeps its current
            // value.
            if (params == null) {
               this.salt = new byte[8];
               random.nextBytes(this.salt);
            } else {
               if (!(params instanceof PBEParameterSpec)) {
                  throw new InvalidAlgorithmParameterException(strings[5]);
               }

               this.salt = ((PBEParameterSpec)params).getSalt();
               // A salt of any length other than 8 is rejected, so the buffer below always ends in
               // exactly 8 salt bytes.
               if (this.salt.length != 8) {
                  throw new InvalidAlgorithmParameterException(strings[2]);
               }
               if (((PBEParameterSpec)params).getIterationCount() <= 0) {
                  throw new InvalidAlgorithmParameterException("Iteration count must be positive");
               }

               this.iterationCount = ((PBEParameterSpec)params).getIterationCount();
            }

            // derive key and IV by repeatedly hashing password || salt
            byte[] derived = key.getEncoded();
            // Buffer is password bytes followed by salt; with a 5-byte password it is 13 bytes,
            // positions 0-4 password and 5-12 salt.
            buffer = new byte[derived.length + this.salt.length];
            System.arraycopy(derived, 0, buffer, 0, derived.length);
            // Zeroes the array returned by getEncoded once it has been copied into buffer.
            Arrays.fill(derived, (byte)0);
            System.arraycopy(this.salt, 0, buffer, derived.length, this.salt.length);
            MessageDigest digest = MessageDigest.getInstance(strings[7], strings[3]);
            derived = buffer;

            // Round 0 hashes the whole buffer; each later round hashes only the previous digest,
            // because digest() resets the MessageDigest. With the default count of 10 there is one
            // pass over the buffer and nine over digests.
            for(int round = 0; round < this.iterationCount; ++round) {
               digest.update(derived);
               derived = digest.digest();
            }

            // The count is always at least 1, so derived already points at a digest result, and
            // zeroing buffer wipes only the password-and-salt copy.
            Arrays.fill(buffer, (byte)0);
            // Digest bytes 0-7 become the RC2 key and bytes 8-15 the IV, so the digest named by
            // strings[7] must yield at least 16 bytes.
            RC2SecretKey rc2Key = new RC2SecretKey(Arrays.copyOf(derived, 8));
            IvParameterSpec ivSpec = new IvParameterSpec(derived, 8, 8);
            this.cipher.engineInit(opmode, rc2Key, ivSpec, random);
         } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e.getMessage());
         } catch (NoSuchProviderException e) {
            throw new RuntimeException(e.getMessage());
         }

      }
   }

   /**
    * Extracts a PBEParameterSpec from the AlgorithmParameters; a null argument passes a null spec
    * on, so the null-parameter rules above apply unchanged.
    */
   protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
      PBEParameterSpec spec = null;
      if (params != null) {
         try {
            spec = params.getParameterSpec(PBEParameterSpec.class);
         } catch (InvalidParameterSpecException e) {
            throw new InvalidAlgorithmParameterException(strings[17]);
         }
      }

      this.engineInit(opmode, key, spec, random);
   }

   /**
    * The data methods only forward, so they act on whatever key and IV the latest engineInit gave
    * the delegate.
    */
   protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
      return this.cipher.engineUpdate(input, inputOffset, inputLen);
   }

   protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException {
      return this.cipher.engineUpdate(input, inputOffset, inputLen, output, outputOffset);
   }

   protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) throws IllegalBlockSizeException, BadPaddingException {
      return this.cipher.engineDoFinal(input, inputOffset, inputLen);
   }

   protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
      return this.cipher.engineDoFinal(input, inputOffset, inputLen, output, outputOffset);
   }

   /**
    * Reports 128 for every key; the key argument is not examined.
    */
   protected int engineGetKeySize(Key key) throws InvalidKeyException {
      return 128;
   }

   /**
    * Encrypts the key's encoded form in a single engineDoFinal call; a null or zero-length
    * encoding is rejected up front.
    */
   protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
      byte[] encoded = key.getEncoded();
      if (encoded != null && encoded.length != 0) {
         byte[] wrapped = null;

         try {
            wrapped = this.engineDoFinal(encoded, 0, encoded.length);
         } catch (BadPaddingException e) {
         }

         return wrapped;
      } else {
         throw new InvalidKeyException(strings[12]);
      }
   }

   /**
    * Decrypts the wrapped bytes, reporting padding and block-size failures as InvalidKeyException,
    * then builds a key of the requested type through ConstructKeys.
    */
   protected Key engineUnwrap(byte[] wrappedKey, String algorithm, int keyType) throws InvalidKeyException, NoSuchAlgorithmException {
      Key result = null;

      byte[] encoded;
      try {
         encoded = this.engineDoFinal(wrappedKey, 0, wrappedKey.length);
      } catch (BadPaddingException e) {
         throw new InvalidKeyException();
      } catch (IllegalBlockSizeException e) {
         throw new InvalidKeyException();
      }

      // keyType picks the factory: public, private or secret key, each built from the decrypted
      // bytes and the algorithm name.
      switch(keyType) {
      case Cipher.PUBLIC_KEY:
         result = ConstructKeys.generatePublicKey(encoded, algorithm);
         break;
      case Cipher.PRIVATE_KEY:
         result = ConstructKeys.generatePrivateKey(encoded, algorithm);
         break;
      case Cipher.SECRET_KEY:
         result = ConstructKeys.createSecretKey(encoded, algorithm);
      }

      return result;
   }

   static {
      // Builds the 18-entry strings table by running a small state machine: each pass unmasks one
      // literal, stores it, and moves to the next slot.
      String[] values = new String[18];
      String[] target = values;
      int index = 0;
      String encoded = "";
      // Starting at -1 selects the default branch first, which stores slot 0; each state k from 0
      // to 15 stores slot k+1, and state 16 stores slot 17 and publishes the array.
      int state = -1;

      while(true) {
         int current = state;
         char[] chars = encoded.toCharArray();
         int length = chars.length;

         // each character is XOR-masked with a repeating five-value key
         for(int pos = 0; length > pos; ++pos) {
            char ch = chars[pos];
            int mask;
            switch(pos % 5) {
            case 0:
               mask = 72;
               break;
            case 1:
               mask = 63;
               break;
            case 2:
               mask = 51;
               break;
            case 3:
               mask = 65;
               break;
            default:
               mask = 95;
            }

            chars[pos] = (char)(ch ^ mask);
         }

         String decoded = (new String(chars)).intern();
         switch(current) {
         case 0:
            target[index] = decoded;
            target = values;
            index = 2;
            encoded = "";
            state = 1;
            continue;
         case 1:
            target[index] = decoded;
            target = values;
            index = 3;
            encoded = "";
            state = 2;
            continue;
         case 2:
            target[index] = decoded;
            target = values;
            index = 4;
            encoded = "";
            state = 3;
            continue;
         case 3:
            target[index] = decoded;
            target = values;
            index = 5;
            encoded = "";
            state = 4;
            continue;
         case 4:
            target[index] = decoded;
            target = values;
            index = 6;
            encoded = "";
            state = 5;
            continue;
         case 5:
            target[index] = decoded;
            target = values;
            index = 7;
            encoded = "";
            state = 6;
            continue;
         case 6:
            target[index] = decoded;
            target = values;
            index = 8;
            encoded = "";
            state = 7;
            continue;
         case 7:
            target[index] = decoded;
            target = values;
            index = 9;
            encoded = "";
            state = 8;
            continue;
         case 8:
            target[index] = decoded;
            target = values;
            index = 10;
            encoded = "";
            state = 9;
            continue;
         case 9:
            target[index] = decoded;
            target = values;
            index = 11;
            encoded = "";
            state = 10;
            continue;
         case 10:
            target[index] = decoded;
            target = values;
            index = 12;
            encoded = "";
            state = 11;
            continue;
         case 11:
            target[index] = decoded;
            target = values;
            index = 13;
            encoded = "";
            state = 12;
            continue;
         case 12:
            target[index] = decoded;
            target = values;
            index = 14;
            encoded = "";
            state = 13;
            continue;
         case 13:
            target[index] = decoded;
            target = values;
            index = 15;
            encoded = "";
            state = 14;
            continue;
         case 14:
            target[index] = decoded;
            target = values;
            index = 16;
            encoded = "";
            state = 15;
            continue;
         case 15:
            target[index] = decoded;
            target = values;
            index = 17;
            encoded = "";
            state = 16;
            continue;
         // Last state: after slot 17 is filled the array is assigned to strings and the loop
         // breaks out.
         case 16:
            target[index] = decoded;
            strings = values;
            break;
         default:
            target[index] = decoded;
            target = values;
            index = 1;
            encoded = "";
            state = 0;
            continue;
         }

         break;
      }
   }
}
