package com.ibm.crypto.provider;

public class ByteAdder {

    private static final String strings;
    static {
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < sb.length(); i++) {
            sb.setCharAt(i, (char) (((int) sb.charAt(i)) ^ (i % 5 == 0
                        ? 100
                        : i % 5 == 1 ? 66 : i % 5 == 2 ? 76 : i % 5 == 3 ? 87 : 9)));
        }

        strings = sb.toString().intern();
    }

    /**
     * Add an assortment of byte arrays byte by byte.
     * 
     * @param savedBytes
     *            The number of resulting bytes.
     * @param inputs
     *            The arrays of bytes to add.
     * @return The savedBytes-many bytes resulting from adding each byte arrays.
     */
    public static byte[] add(int savedBytes, byte[]... inputs) {
        byte[] sum = new byte[savedBytes];
        long carry = 0;

        for (int i = 0; i < savedBytes; i++) {
            for (byte[] bytes : inputs) {
                if ((bytes != null) && (bytes.length > i)) {
                    long preCarry = carry;
                    carry += bytes[bytes.length - 1 - i] & 0xff;
                    if (preCarry > carry) {
                        throw new IllegalStateException(strings);
                    }
                }
            }
            sum[savedBytes - 1 - i] = (byte) (carry & 0xff);
            carry >>= 8;
        }

        return sum;
    }

    private ByteAdder() {}
}
