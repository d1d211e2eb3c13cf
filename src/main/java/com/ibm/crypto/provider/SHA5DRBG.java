/*
 * Configures the hash-based HASHDRBG with a digest algorithm name built in the static block and a
 * strength of 256, passing both to the superclass constructor.
 */
package com.ibm.crypto.provider;

final class SHA5DRBG extends HASHDRBG {
    private static final long serialVersionUID = 5409852467898802316L;
    protected static final String DEFAULT_DIGEST_ALG;
    protected static final int DEFAULT_STRENGTH = 256;
    
    static {
        // XORs each char with a key chosen by i % 5, interns the result and assigns it to
        // DEFAULT_DIGEST_ALG, which class initialization sets before the constructor reads it.
        String result = "";
        char[] data = result.toCharArray();
        char[] array = data;
        for (int length = array.length, i = 0; i < length; ++i) {
            char c = array[i];
            char c2 = 0;
            switch (i % 5) {
                case 0: {
                    c2 = 'x';
                    break;
                }
                case 1: {
                    c2 = '\\';
                    break;
                }
                case 2: {
                    c2 = 'S';
                    break;
                }
                case 3: {
                    c2 = '\u001a';
                    break;
                }
                default: {
                    c2 = '$';
                    break;
                }
            }
            array[i] = (char)(c ^ c2);
        }
        result = new String(array).intern();
        DEFAULT_DIGEST_ALG = result;
    }
    
    public SHA5DRBG() {
        // Each instance uses the same digest name and strength constants.
        super(SHA5DRBG.DEFAULT_DIGEST_ALG, DEFAULT_STRENGTH);
    }
}
