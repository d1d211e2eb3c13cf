/*
 * Holds the 8-byte IV for a block cipher and converts it between an IvParameterSpec, a DER OCTET
 * STRING encoding and a readable hex dump. Either engineInit form must run before the getters,
 * which all read the stored iv. The DER bytes produced by engineGetEncoded are the same form that
 * engineInit(byte[]) accepts.
 */
package com.ibm.crypto.provider;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.IvParameterSpec;

public final class BlowfishParameters extends AlgorithmParametersSpi {
   /**
    * The IV bytes, exactly 8 once initialized.
    */
   private byte[] iv;
   private static final String[] strings;

   protected void engineInit(AlgorithmParameterSpec paramSpec) throws InvalidParameterSpecException {
      // Only IvParameterSpec is accepted, and its IV must be 8 bytes. The bytes are cloned before
      // storing.
      if (!(paramSpec instanceof IvParameterSpec)) {
         throw new InvalidParameterSpecException(strings[2]);
      } else {
         byte[] newIv = ((IvParameterSpec)paramSpec).getIV();
         if (newIv.length != 8) {
            throw new InvalidParameterSpecException(strings[1]);
         } else {
            this.iv = newIv.clone();
         }
      }
   }

   protected void engineInit(byte[] params) throws IOException {
      DerInputStream in = null;

      // An out-of-range index while the stream is set up is reported as IOException, the exception
      // this method declares.
      try {
         in = new DerInputStream(params);
      } catch (ArrayIndexOutOfBoundsException e) {
         throw new IOException(e.getMessage());
      }

      // The encoding must be exactly one OCTET STRING. Leftover bytes after it throw before the
      // length check, and then anything other than 8 IV bytes throws.
      byte[] newIv = in.getOctetString();
      if (in.available() != 0) {
         throw new IOException(strings[0]);
      } else if (newIv.length != 8) {
         throw new IOException(strings[1]);
      } else {
         this.iv = newIv;
      }
   }

   protected void engineInit(byte[] params, String decodingMethod) throws IOException {
      // The decoding method name is ignored; only DER is read.
      this.engineInit(params);
   }

   protected AlgorithmParameterSpec engineGetParameterSpec(Class paramSpec) throws InvalidParameterSpecException {
      try {
         // The requested class must be the class named by strings[4] or a supertype of it. If that
         // name cannot be loaded, the failure becomes InvalidParameterSpecException with the
         // loader's message appended.
         if (!Class.forName(strings[4]).isAssignableFrom(paramSpec)) {
            throw new InvalidParameterSpecException(strings[2]);
         } else {
            return new IvParameterSpec(this.iv);
         }
      } catch (ClassNotFoundException e) {
         throw new InvalidParameterSpecException(strings[3] + e.getMessage());
      }
   }

   protected byte[] engineGetEncoded() throws IOException {
      // Writes the IV as a single DER OCTET STRING, matching what engineInit(byte[]) reads.
      DerOutputStream out = new DerOutputStream();
      out.putOctetString(this.iv);
      return out.toByteArray();
   }

   protected byte[] engineGetEncoded(String encodingMethod) throws IOException {
      // The encoding method name is ignored, and the DER form is always produced.
      return this.engineGetEncoded();
   }

   protected String engineToString() {
      // The text is the strings[5] prefix, then a hex dump of the IV, then the strings[6] suffix.
      String ivString = strings[5];
      HexDumpEncoder encoder = new HexDumpEncoder();
      ivString = ivString + encoder.encodeBuffer(this.iv);
      ivString = ivString + strings[6];
      return ivString;
   }

   static {
      // Fills the seven-entry string table in slot order 0 to 6, with one decoded and interned
      // string per pass, leaving after slot 6.
      String[] table = new String[7];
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
               mask = 45;
               break;
            case 1:
               mask = 84;
               break;
            case 2:
               mask = 48;
               break;
            case 3:
               mask = 24;
               break;
            default:
               mask = 2;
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
