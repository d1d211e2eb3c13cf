package com.ibm.crypto.provider;

import ibm.security.internal.interfaces.TlsMasterSecret;

final class TlsMasterSecretGenerator$TlsMasterSecretKey implements TlsMasterSecret {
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

   TlsMasterSecretGenerator$TlsMasterSecretKey(byte[] key, int majorVersion, int minorVersion) {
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
      return (byte[])this.key.clone();
   }
}
