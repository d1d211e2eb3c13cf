/*
 * Implements the RC4 stream cipher as a JCE CipherSpi. engineInit runs the key schedule to build a
 * 256-entry permutation, and every data call XORs each input byte with the next keystream byte
 * drawn from that permutation. The permutation and both indices persist across engineUpdate calls,
 * so a message can be fed in pieces. engineDoFinal restores the permutation saved right after key
 * scheduling, so the next message starts the keystream from its beginning. Encryption and
 * decryption are the same operation, engineWrap and engineUnwrap reuse engineDoFinal, and init
 * must come before any data call.
 */
package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

public final class ARCFOUR extends CipherSpi {
   /**
    * Working permutation of 0..255. Each keystream byte swaps two of its entries, so it changes as
    * data flows through.
    */
   private int[] sbox;
   /**
    * Copy of the permutation as left by the key schedule, which engineDoFinal uses to restart the
    * keystream without repeating the schedule.
    */
   private int[] keyedSbox;
   /**
    * Keystream indices i and j, kept in 0..255 by the mod 256 steps in crypt. They carry over
    * between calls together with sbox.
    */
   private short iIndex;
   private short jIndex;
   private static final String[] strings;

   public ARCFOUR() {
      // Construction fails with SecurityException unless IBMJCE.isVerified accepts this class.
      if (!IBMJCE.isVerified(this.getClass())) {
         throw new SecurityException(strings[1]);
      }
   }

   public void engineSetMode(String mode) throws NoSuchAlgorithmException {
      // Only a null mode is accepted; naming any mode throws.
      if (mode != null) {
         throw new NoSuchAlgorithmException(strings[8]);
      }
   }

   public void engineSetPadding(String padding) throws NoSuchPaddingException {
      throw new NoSuchPaddingException(strings[2]);
   }

   /**
    * A block size of zero marks a stream cipher: output is produced byte for byte with no
    * buffering.
    */
   protected int engineGetBlockSize() {
      return 0;
   }

   /**
    * Each input byte yields exactly one output byte, so no extra room is needed.
    */
   protected int engineGetOutputSize(int inputLen) {
      return inputLen;
   }

   protected byte[] engineGetIV() {
      return null;
   }

   protected AlgorithmParameters engineGetParameters() {
      return null;
   }

   /**
    * The opmode and random are ignored because the keystream is the same for both directions. The
    * key must report the algorithm name in strings[4].
    */
   protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
      short j = 0;
      byte[] K = new byte[256];
      if (key == null) {
         throw new InvalidKeyException(strings[5]);
      } else if (!key.getAlgorithm().equals(strings[4])) {
         throw new InvalidKeyException(strings[3]);
      } else {
         byte[] encodedKey = key.getEncoded();
         int keyLen = encodedKey.length;
         this.sbox = new int[256];

         // key schedule: identity permutation plus the key repeated to 256 bytes
         for(short i = 0; i < 256; ++i) {
            this.sbox[i] = i;
            // Key bytes repeat cyclically: with a 5-byte key, K[7] takes encodedKey[2].
            K[i] = encodedKey[i % keyLen];
         }

         for(short i = 0; i < 256; ++i) {
            // K holds signed bytes, so the sum can be negative; wrap maps it into 0..255 with the
            // same result as the unsigned byte. Example: j 10, sbox[i] 5 and key byte 0xF0 read as
            // -16 give -1, which wraps to 255, matching (10+5+240) % 256.
            j = (short)this.wrap(j + this.sbox[i] + K[i], 256);
            this.swap(this.sbox, i, j);
         }

         // Snapshot taken before any keystream is drawn; the indices start at zero for the first
         // byte.
         this.keyedSbox = this.sbox.clone();
         this.iIndex = 0;
         this.jIndex = 0;
      }
   }

   /**
    * Parameters are ignored because this cipher takes no IV, so both parameter forms fall through
    * to the plain key init.
    */
   protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
      this.engineInit(opmode, key, random);
   }

   protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
      this.engineInit(opmode, key, random);
   }

   protected byte[] engineUpdate(byte[] buf, int offset, int len) {
      byte[] output = new byte[len];

      try {
         this.engineUpdate(buf, offset, len, output, 0);
      } catch (ShortBufferException e) {
         // the output buffer is sized to the input length
      }

      return output;
   }

   /**
    * Room for inLen bytes from outOffset is checked before any state changes, so a
    * ShortBufferException leaves the keystream position where it was.
    */
   protected int engineUpdate(byte[] in, int inOffset, int inLen, byte[] out, int outOffset) throws ShortBufferException {
      if (inLen > out.length - outOffset) {
         throw new ShortBufferException(strings[0]);
      } else {
         this.crypt(in, inOffset, inLen, out, outOffset);
         return inLen;
      }
   }

   protected byte[] engineDoFinal(byte[] in, int inOffset, int inLen) throws IllegalBlockSizeException, BadPaddingException {
      byte[] buf = null;
      try {
         buf = new byte[inLen];
         this.engineDoFinal(in, inOffset, inLen, buf, 0);
      } catch (ShortBufferException e) {
         // the output buffer is sized to the input length
      }

      return buf;
   }

   protected int engineDoFinal(byte[] in, int inOffset, int inLen, byte[] out, int outOffset) throws IllegalBlockSizeException, ShortBufferException, BadPaddingException {
      // A null input array is treated as empty, so the call only restarts the keystream.
      if (in == null) {
         inLen = 0;
      }
      if (out.length - outOffset < inLen) {
         throw new ShortBufferException(strings[6]);
      } else {
         this.crypt(in, inOffset, inLen, out, outOffset);
         // The permutation and indices return to their post-schedule values, so the next message
         // begins the keystream from its start with the same key.
         this.sbox = this.keyedSbox.clone();
         this.iIndex = 0;
         this.jIndex = 0;
         return inLen;
      }
   }

   /**
    * Shared core of update and final: it advances the keystream once per byte and writes input XOR
    * keystream to out. Running it twice over the same keystream positions therefore restores the
    * original bytes.
    */
   private void crypt(byte[] in, int inOffset, int inLen, byte[] out, int outOffset) {
      // work on a copy of the input when input and output regions overlap
      if (in == out && (inOffset == outOffset || inOffset < outOffset && outOffset < inOffset + inLen || inOffset > outOffset && inOffset < outOffset + this.engineGetOutputSize(inLen))) {
         byte[] t = new byte[in.length];
         System.arraycopy(in, 0, t, 0, in.length);
         in = t;
      }

      for(int n = 0; n < inLen; ++n) {
         // On each step i advances by one and j by the entry at i, the two entries swap, and the
         // entry at their sum mod 256 is the keystream byte. Permutation values are never
         // negative, so plain % keeps the indices in 0..255 here.
         this.iIndex = (short)((this.iIndex + 1) % 256);
         this.jIndex = (short)((this.jIndex + this.sbox[this.iIndex]) % 256);
         this.swap(this.sbox, this.iIndex, this.jIndex);
         out[outOffset + n] = (byte)(in[inOffset + n] ^ this.sbox[(short)((this.sbox[this.iIndex] + this.sbox[this.jIndex]) % 256)]);
      }

   }

   /**
    * Gives a remainder in 0..m-1 even for negative n, where Java's % would be negative: wrap(-3,
    * 256) is -3 + 256 = 253.
    */
   private int wrap(int n, int m) {
      return n < 0 ? n % m + m : n % m;
   }

   private void swap(int[] perm, int n1, int n2) {
      int t = perm[n1];
      perm[n1] = perm[n2];
      perm[n2] = t;
   }

   protected int engineGetKeySize(Key key) throws InvalidKeyException {
      // Reports the key length in bits: a 16-byte key gives 128.
      return key.getEncoded().length * 8;
   }

   /**
    * Encrypts the key's encoded bytes with engineDoFinal, so the keystream is restarted
    * afterwards. A null or empty encoding is rejected.
    */
   protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
      byte[] wrappedKey = null;

      try {
         byte[] encodedKey = key.getEncoded();
         if (encodedKey == null || encodedKey.length == 0) {
            throw new InvalidKeyException(strings[7]);
         }

         wrappedKey = this.engineDoFinal(encodedKey, 0, encodedKey.length);
      } catch (BadPaddingException e) {
         // a stream cipher uses no padding
      }

      return wrappedKey;
   }

   protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType) throws InvalidKeyException, NoSuchAlgorithmException {
      Key key = null;

      byte[] encodedKey;
      try {
         // Reverses engineWrap by running the same XOR over the wrapped bytes. Padding and
         // block-size failures are reported as InvalidKeyException.
         encodedKey = this.engineDoFinal(wrappedKey, 0, wrappedKey.length);
      } catch (BadPaddingException e) {
         throw new InvalidKeyException();
      } catch (IllegalBlockSizeException e) {
         throw new InvalidKeyException();
      }

      // The recovered bytes are rebuilt by the ConstructKeys method for the requested key type.
      // Any other type value leaves key null, and null is returned.
      switch(wrappedKeyType) {
      case Cipher.PUBLIC_KEY:
         key = ConstructKeys.generatePublicKey(encodedKey, wrappedKeyAlgorithm);
         break;
      case Cipher.PRIVATE_KEY:
         key = ConstructKeys.generatePrivateKey(encodedKey, wrappedKeyAlgorithm);
         break;
      case Cipher.SECRET_KEY:
         key = ConstructKeys.createSecretKey(encodedKey, wrappedKeyAlgorithm);
      }

      return key;
   }

   static {
      // Fills the nine-entry string table in slot order. Each loop pass decodes one string, stores
      // it, then sets the next slot and state, starting from state -1 for slot 0 and leaving after
      // slot 8.
      String[] table = new String[9];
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
               mask = 65;
               break;
            case 1:
               mask = 60;
               break;
            case 2:
               mask = 75;
               break;
            case 3:
               mask = 14;
               break;
            default:
               mask = 104;
            }

            chars[pos] = (char)(chars[pos] ^ mask);
         }

         // Interning makes equal decoded strings share one instance.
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
            target = table;
            slot = 3;
            encoded = "";
            state = 2;
            break;
         case 2:
            target[slot] = decoded;
            target = table;
            slot = 4;
            encoded = "";
            state = 3;
            break;
         case 3:
            target[slot] = decoded;
            target = table;
            slot = 5;
            encoded = "";
            state = 4;
            break;
         case 4:
            target[slot] = decoded;
            target = table;
            slot = 6;
            encoded = "";
            state = 5;
            break;
         case 5:
            target[slot] = decoded;
            target = table;
            slot = 7;
            encoded = "";
            state = 6;
            break;
         case 6:
            target[slot] = decoded;
            target = table;
            slot = 8;
            encoded = "";
            state = 7;
            break;
         case 7:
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

      // The field is assigned only after every slot is filled.
      strings = table;
   }
}
