package com.ibm.crypto.provider;

import java.security.DigestException;
import java.security.MessageDigestSpi;

// GHASH over GF(2^128) exposed as a MessageDigestSpi; the hash subkey H
// is supplied through setupH

public final 
class GhashMD extends MessageDigestSpi {

   private static final byte rPoly = (byte) 0xE1;  // reducing polynomial for GF(2^128)
   private static final byte polyX = 0x40;  // the polynomial x in GF(2^128)
   private static final int blockSize = 16;  // block size in bytes
   private static final int digestSize = 16;  // digest size (output size) in bytes

   // reduction values for every byte shifted out of the product,
   // 256 entries of two bytes each

   private static byte[][] reductionTable;

   // data
   private byte[] accumulator = new byte[blockSize];
   private byte[] tempBlock = new byte[blockSize];

   private byte[] buffer;
   private int bufferLength;

   // the hash subkey H
   private byte[] hashSubkey = new byte[blockSize];

   private byte[][] multTable;  // a 2d array [256][16] of precomputed values for GF operations

   /** 
    * Creates a new instance of GhashMD with an empty accumulator and buffer.
    */
   public GhashMD() {

      reset();

   }

   private void reset() {
      accumulator = new byte[blockSize];
      buffer = new byte[blockSize];
      bufferLength = 0;
   }

   // msgs indices
   private static final int mDigestLen = 0;
   private static final int bigLength = 1;

   /** 
    * <p>Returns the length of this digest.
    *
    * @return the byte length of this digest
    */
   protected int engineGetDigestLength() {
      return digestSize;
   }

   // Creates the digest from the buffer, puts it in a byte[], and 
   // resets the internal memory
   protected byte[] engineDigest() {

      byte[] digest = new byte[digestSize];
      try {
         engineDigest(digest, 0, digestSize);
      } catch (DigestException e) {
         e.printStackTrace();
      }

      return digest;
   }

   /** <p>Completes the hash computation and puts the digest into the buffer.
    *
    *  <p><i>digestSize</i> elements of the buffer beginning with <i>offset</i>
    *  will be overwritten.
    *
    *  <p>Any partial block is processed first, then the internal state is reset.
    *
    *  @return byte length of this digest
    *
    *  @param buf Buffer for the digest to be placed
    *  @param offset offset into the buffer where the digest will be placed
    *  @param length length of buffer to be used for the digest
    *
    */
   protected int engineDigest(byte[] buf, int offset, int length)
      throws DigestException {

      if (length < digestSize)
         throw new DigestException(messages[mDigestLen]);
      if (buf.length - offset < digestSize)
         throw new DigestException(messages[bigLength]);

      // if the message is not a multiple of block size, then finish the leftovers
      if (bufferLength != 0)
         processBlock(buffer);

      // arraycopy - src, srcPos, dest, destPos, length
      System.arraycopy(accumulator, 0, buf, offset, digestSize);
      reset();

      return digestSize;

   }

   /** <p> Resets the digest
    *
    */
   protected void engineReset() {

      reset();

   }

   /** <p>Feeds a single byte into the hash calculation
    *
    *  @param input Byte to read
    *
    */
   protected void engineUpdate(byte input) {
      engineUpdate(new byte[]{input}, 0, 1);

   }

   /** <p>Fills the input buffer, hashing every complete block of
    *  <i>blockSize</i> bytes. Leftover bytes stay in the buffer until the
    *  next update or the digest.
    *
    *  @param input Bytes to be processed
    *
    *  @param offset Offset into array where starting byte is located
    *
    *  @param length Length of array to use in this processing
    */
   protected void engineUpdate(byte[] input, int offset, int length) {

      int fillCount = blockSize - bufferLength;
      int copied = 0;

      while (copied < length) {

         if (fillCount <= length - copied) {

            System.arraycopy(input, copied + offset, buffer, bufferLength, fillCount);
            processBlock(buffer);

            for (int j = 0; j < blockSize; j++) buffer[j] = 0;

            copied += fillCount;
            bufferLength = 0;
            fillCount = blockSize;

         } else {

            System.arraycopy(input, copied + offset, buffer, bufferLength, length - copied);
            bufferLength += (length - copied);
            fillCount = blockSize - bufferLength;
            copied = length;

         }
      }
   }

   /** <p> XORs the block into the accumulator and multiplies the
    *  accumulator by H
    *
    *  <p> Uses the fully assembled multTable
    *
    *  @param block to be hashed
    */
   private void processBlock(byte[] block) {
      System.arraycopy(block, 0, tempBlock, 0, blockSize);

      for (int i = 0; i < tempBlock.length; i++)
         accumulator[i] ^= tempBlock[i];

      accumulator = multiplyH(accumulator);

   }

   /** <p> Sets the hash subkey and initializes, or re-initializes,
    *  the 256 entry table
    *
    *  @param data the hash subkey H
    */
   public void setupH(byte[] data) {

      if (hashSubkey == null) {
         hashSubkey = new byte[data.length];

      }

      System.arraycopy(data, 0, hashSubkey, 0, hashSubkey.length);

      precomputeTable();

   }

   /** <p> Generates a byte[256][16] array of multiples of hashSubkey.
    *
    *  <p> The single bit entries are filled by GF multiplication, the rest
    *  are XOR combinations of them
    */
   private void precomputeTable() {

      // reset the table, new values are being assigned
      multTable = new byte[256][blockSize];

      // copy the hashsubkey to the 128 index of the mult table
      System.arraycopy(hashSubkey, 0, multTable[128], 0, blockSize);

      for (int i = 64; i > 0; i /= 2)
         multTable[i] = gfMultiply(multTable[2 * i], polyX);

      int i, j, k;

      for (i = 2; i < multTable.length; i *= 2) {

         for (j = 1; j < i; j++) {

            for (k = 0; k < multTable[i + j].length; k++) {

               multTable[i + j][k] =
                  (byte) (((multTable[i][k] ^ multTable[j][k]) & 0xFF));

            }
         }
      }
   }

   /** <p>Multiplies the given 128 bit array by H
    *
    *  <p>Uses the precomputed table and the reduction table, one byte at a time,
    *  and returns the new array of multiplied bytes
    *
    * @param input byte[] to be multiplied by the hash subkey
    */
   private byte[] multiplyH(byte[] input) {

      int firstByte, currentIndex;
      byte[] product = new byte[blockSize];

      for (currentIndex = blockSize - 1; currentIndex > 0; currentIndex--) {

         // multiply by 8
         for (int i = 0; i < product.length; i++)
            product[i] ^= multTable[input[currentIndex] & 0xFF][i];

         // shift 8 bits right
         firstByte = product[blockSize - 1] & 0xFF;

         for (int j = blockSize - 1; j > 0; j--) {
            product[j] = product[j - 1];
         }

         product[0] = reductionTable[firstByte][0];
         product[1] ^= reductionTable[firstByte][1];

      }

      for (int k = 0; k < product.length; k++)
         product[k] ^= multTable[input[0] & 0xFF][k];

      return product;

   }

   /** <p>Multiplies x by a constant using bit by bit GF operations.
    *
    *  <p>Uses a padded 16 byte array to do this
    *
    *  @param x byte[] to be multiplied
    *
    *  @param factor the first byte of the other factor, the remaining bytes are zero
    */
   private static byte[] gfMultiply(byte[] x, byte factor) {

      byte[] z = new byte[blockSize];

      byte[] v = new byte[blockSize];
      v[0] = factor;

      for (int i = 0; i < 128; i++) {

         boolean bit = getBit(x, i);
         if (bit) {

            for (int j = 0; j < z.length; j++)
               z[j] ^= v[j];

         }

         bit = getBit(v, 127);
         shiftRight(v);

         if (bit)
            v[0] ^= rPoly;
      }

      return z;
   }

   /** <p> Helper function, used to identify if the bit number "i" is "on"
    *
    *  <p> Bit 0 is the most significant bit of the first byte
    *
    *  @param x array of bytes to be searched
    *
    *  @param i bit number to be checked
    */
   private static boolean getBit(byte[] x, int i) {

      int rem = i % 8;
      int byteNumber = i / 8;
      int bitNumberInByte = 7 - rem;

      int result = (x[byteNumber] >>> bitNumberInByte) & 0x1;

      return (result != 0);
   }

   /** <p> Helper function, used to shift the bits of the whole array to the right by one
    *
    *  <p> Linearly shifts the array, index 0 to array length
    *
    *  @param x array of bytes to be shifted
    */
   private static void shiftRight(byte[] x) {

      byte tempval, carry;
      carry = 0;

      for (int i = 0; i < x.length; i++) {

         tempval = (byte) ((x[i] & 0x01) << 7);
         x[i] = (byte) ((x[i] & 0xff) >>> 1);
         x[i] = (byte) (x[i] | carry);
         carry = tempval;

      }
   }

   // stored strings are XOR-masked with a five byte key
   private static String decode(String masked) {
      char[] chars = masked.toCharArray();
      for (int i = 0; i < chars.length; i++) {
         int key;
         switch (i % 5) {
            case 0: key = 89; break;
            case 1: key = 110; break;
            case 2: key = 115; break;
            case 3: key = 80; break;
            default: key = 44; break;
         }
         chars[i] = (char) (chars[i] ^ key);
      }
      return new String(chars).intern();
   }

   // messages
   private static final String[] messages = {
      // mDigestLen 
      decode(""),

      // bigLength 
      decode("")
   };

   static {
      reductionTable = new byte[256][2];
      for (int i = 0; i < 256; i++) {
         byte[] b = new byte[blockSize];
         b[0] = (byte) i;

         System.arraycopy(gfMultiply(b, rPoly), 0, reductionTable[i], 0, 2);
      }
   }

}
