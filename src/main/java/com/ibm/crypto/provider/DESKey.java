package com.ibm.crypto.provider;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.security.InvalidKeyException;
import java.util.Arrays;

import javax.crypto.SecretKey;

class DESKey implements SecretKey {
    private byte[] key;

    static final long serialVersionUID = 3275551846378258804L;

    private static final String[] strings;
    static {
        strings = new String[4];

        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < sb.length(); i++) {
            sb.setCharAt(i, (char) (((int) sb.charAt(i)) ^ (i % 5 == 0
                        ? 30
                        : i % 5 == 1 ? 94 : i % 5 == 2 ? 1 : i % 5 == 3 ? 1 : 126)));
        }
        strings[0] = sb.toString().intern();

        sb = new StringBuilder();

        for (int i = 0; i < sb.length(); i++) {
            sb.setCharAt(i, (char) (((int) sb.charAt(i)) ^ (i % 5 == 0
                        ? 30
                        : i % 5 == 1 ? 94 : i % 5 == 2 ? 1 : i % 5 == 3 ? 1 : 126)));
        }
        strings[1] = sb.toString().intern();

        sb = new StringBuilder();

        for (int i = 0; i < sb.length(); i++) {
            sb.setCharAt(i, (char) (((int) sb.charAt(i)) ^ (i % 5 == 0
                        ? 30
                        : i % 5 == 1 ? 94 : i % 5 == 2 ? 1 : i % 5 == 3 ? 1 : 126)));
        }
        strings[2] = sb.toString().intern();

        sb = new StringBuilder();

        for (int i = 0; i < sb.length(); i++) {
            sb.setCharAt(i, (char) (((int) sb.charAt(i)) ^ (i % 5 == 0
                        ? 30
                        : i % 5 == 1 ? 94 : i % 5 == 2 ? 1 : i % 5 == 3 ? 1 : 126)));
        }
        strings[3] = sb.toString().intern();
    }

    DESKey(byte[] key) throws InvalidKeyException {
        this(key, 0);
    }

    DESKey(byte[] input, int offset) throws InvalidKeyException {
        if ((input == null) || ((input.length - offset) < 8)) {
            throw new InvalidKeyException(strings[0]);
        }
        key = new byte[8];                 // internal storage is 8 bytes
        System.arraycopy(input, offset, key, 0, 8);
        DESKeyGenerator.setOddParity(key, 0);  // fixup parity on input key
    }

    @Override
    public synchronized byte[] getEncoded() {   // return the encoded key
      return key.clone();  // return a copy
    }

    @Override
    public String getAlgorithm() {              // return the algorithm name
        return strings[2];
    }

    @Override
    public String getFormat() {                 // return the key format
        return strings[1];
    }

    @Override
    public int hashCode() { // override hashcode of Object
        int sum = 0;

        for (int i = 1; i < key.length; i++) {
            sum += key[i] * i;
        }
        return (sum ^ strings[3].hashCode());
    }

  // Return true if and only if the specified object is an instance
  // of SecretKey (an interface), the algorithm names of SecretKey and this
  // key are the same, and the two keys have identical byte encodings
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SecretKey)) {
            return false;
        }
        if (!((SecretKey) obj).getAlgorithm().equalsIgnoreCase(strings[2])) {
            return false;
        }
        byte[] encoded = ((SecretKey) obj).getEncoded();
        boolean result = Arrays.equals(key, encoded);
        Arrays.fill(encoded, (byte) 0);
        return result;
    }

  // make sure key is a deep clone:

      private void readObject(ObjectInputStream in)
      throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        key = key.clone();
      }

      @Override
      protected void finalize() {
          if (key != null) {
              Arrays.fill(key, (byte) 0);  // zero out internal key bytes
              key = null;         // reference not needed anymore
          }
      }
    }
