package com.ibm.crypto.provider;

import com.ibm.security.util.DerOutputStream;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class represents the actual PKCS #5 key. The key is derived from the
 * information in the PKCS5DerivedKeySpec object, and is passed as a SecretKey
 * object.
 *
 */

class PKCS5DerivedKey implements SecretKey {
    // Serial version id.
    static final long serialVersionUID =  463050993315590179L;


    // name of the provider tried first
    private String IBM_PROVIDER = strings[3];

    private static final String[] strings;


    // final key
    private byte[]  key;

    // password
    private byte[] pwd;

    // salt
    private byte[] salt;

    // iteration count
    private int iCount;

    // length of key to derive
    private int keyLen;

    // encryption function to use
    private String encrFunction;

    // algorithm name, taken from the encryption function
    private String algorithm;

    // mac for pbkdf2
    private Mac prf;

    static {
        String[] table = new String[7];
        String[] slot = table;
        int j = 0;
        String inbuf = "";
        int state = -1;
        while(true) {
            int i = state;
            char[] inchars = inbuf.toCharArray();
            int inlen = inchars.length;
            char[] outchars  = inchars;
            for(int pos = 0; inlen > pos; pos++) {
                outchars = inchars;
                int index = pos;
                char c = outchars[index];
                int index0 = pos % 5;
                int rot;
                switch(index0) {
                case 0:
                    rot = 52;
                    break;
                case 1:
                    rot = 63;
                    break;
                case 2:
                    rot = 39;
                    break;
                case 3:
                    rot = 42;
                    break;
                default:
                    rot = 8;
                    break;
                }
                c ^= rot;
                outchars[index] = (char) c;
            }
            String outbuf = new String(outchars).intern();
            int outlen = inlen;
            switch(i) {
            case 0:
                slot[j] = outbuf;
                slot = table;
                j = 2;
                inbuf = "";
                state = 1;
                continue;
            case 1:
                slot[j] = outbuf;
                slot = table;
                j = 3;
                inbuf = "";
                state = 2;
                continue;
            case 2:
                slot[j] = outbuf;
                slot = table;
                j = 4;
                inbuf = "";
                state = 3;
                continue;
            case 3:
                slot[j] = outbuf;
                slot = table;
                j = 5;
                inbuf = "";
                state = 4;
                continue;
            case 4:
                slot[j] = outbuf;
                slot = table;
                j = 6;
                inbuf = "";
                state = 5;
                continue;
            case 5:
                slot[j] = outbuf;
                strings = table;
                break;
            default:
                slot[j] = outbuf;
                slot = table;
                j = 1;
                inbuf = "";
                state = 0;
                continue;
            }
            break;
        }
    }

    /*
     * Internal constructor.
     *
     * @param spec the PKCS5DerivedKeySpec object use to create the
     *                  key
     * @exception InvalidKeySpecException if the key cannot be created
     *                  from the spec
     */

    public PKCS5DerivedKey(PKCS5DerivedKeySpec spec)
    throws InvalidKeySpecException
    {
        /*
         * Get information from spec
         */
        char[] password = spec.getPassword();
        pwd = new byte[password.length];
        for (int i=0; i<password.length; i++)
            pwd[i] = (byte)(password[i] & 0x7f);
        Arrays.fill(password, ' ');
        salt = spec.getSalt();
        iCount = spec.getIterationCount();
        keyLen = spec.getKeyLength();
        encrFunction = spec.getEncryptionFunction();
        algorithm = spec.getEncryptionFunction();

        /*
         * Generate the key, either by iterated hashing (pbkdf1)
         * or by HMAC based derivation (pbkdf2)
         */
        if (encrFunction.equals(strings[0]) ||
            encrFunction.equals(strings[2]) ||
            encrFunction.equals(strings[4]))
            key = deriveKeyPbkdf1();
        else
            key = deriveKeyPbkdf2();

        /*
         * If key creation failed to produce an actual array of bytes,
         * that's a problem
         */
        if (key == null) {
            throw new InvalidKeySpecException(strings[1]);
        }
    }

    /**
     * Generates the key material by iterated hashing of password and salt
     * (pbkdf1).
     */
    private byte[] deriveKeyPbkdf1() 
    {
        byte key[] = new byte[pwd.length+salt.length];
        System.arraycopy(pwd,0,key,0, pwd.length);
        System.arraycopy(salt,0,key,pwd.length,salt.length);

        MessageDigest md = null;
        try {
            // try the preferred provider first
            md = MessageDigest.getInstance(encrFunction, IBM_PROVIDER);
        }
        catch (Exception e) {
            // try default provider next
            try {
                md = MessageDigest.getInstance(encrFunction);
            }
            catch (Exception e2) {
                // return null
                // the calling method will throw InvalidKeySpecException
                return null;
            }
        }

        md.update(key);
        byte[] digest = md.digest();
        for (int i = 1; i < iCount; i++) {
            md.update(digest);
            digest = md.digest();
        }
        // erase source data
        Arrays.fill(key, (byte)0x00);
        
        key = new byte[keyLen];
        System.arraycopy(digest, 0, key, 0, keyLen);
        return key;
    }

    /**
     * Generates the key material for pbkdf2 as specified in PKCS #5.
     */
    private byte[] deriveKeyPbkdf2() 
    throws InvalidKeySpecException
    {
        try { 
            prf = Mac.getInstance(encrFunction);
        } catch (NoSuchAlgorithmException e) {
            InvalidKeySpecException ins =
                new InvalidKeySpecException();
            ins.initCause(e);
            throw ins;
        }

        int dkLen = keyLen;
        byte[] dk = new byte[dkLen];
        try {
            int hLen = prf.getMacLength();
            int l = (dkLen + hLen - 1)/hLen;
            int r = dkLen - (l-1)*hLen;
            
            byte[] U = new byte[hLen];
            byte[] T = new byte[hLen];
            SecretKeySpec k = new SecretKeySpec(pwd, prf.getAlgorithm());
            prf.init(k);
            byte[] i_byt = new byte[4];
            int i, j;
            for (i = 1; i <= l; i++){
                prf.update(salt);
                i_byt[3] = (byte)i;
                i_byt[2] = (byte)((i>>8) & 0xff);
                i_byt[1] = (byte)((i>>16) & 0xff);
                i_byt[0] = (byte)((i>>24) & 0xff);
                prf.update(i_byt);
                prf.doFinal(U, 0);
                System.arraycopy(U, 0, T, 0, U.length);
                for (j = 2; j <= iCount; j++){
                    prf.update(U);
                    prf.doFinal(U, 0);
                    for(int k1 = 0; k1 < U.length; k1++) T[k1] ^= U[k1];
                }
                if (i == l) {
                    System.arraycopy(T, 0, dk, (i-1)*hLen, r);
                } else {
                    System.arraycopy(T, 0, dk, (i-1)*hLen, hLen);
                }
            }
        } catch (GeneralSecurityException gse) {
            // should never happen
            throw new RuntimeException(strings[5]);
        }
        return dk;
    }

    /**
     * Destroys the key.
     */

    @Override
    protected void finalize() {
        /*
         * Wipe the key contents
         */
        if (key != null) {
            Arrays.fill(key, (byte)0);
            key = null;
        }
        if (pwd != null) {
            Arrays.fill(pwd, (byte)0);
            pwd = null;
        }
    }

    /**
     * Returns a DER encoding of the key, password, salt, iteration count,
     * key length and encryption function.
     * 
     */

    public synchronized byte[] getEncodedKey() {
        DerOutputStream out = new DerOutputStream();
        try {
            out.putOctetString(key);
            out.putOctetString(pwd);
            out.putOctetString(salt);
            out.putInteger( BigInteger.valueOf(iCount));
            out.putInteger( BigInteger.valueOf(keyLen));
            out.putPrintableString(encrFunction);
            return out.toByteArray();
        } catch (IOException e) {
            // notreached
            return null;
        }
    }

    /**
     * Returns the algorithm that can be used with the encoded key.
     * This implementation always returns null.
     *
     * @return null
     */

    @Override
    public String getAlgorithm() {
	return null;
    }

    /**
     * Returns the encryption function used to derive the key.
     *
     * @return the encryption function of this key
     */

    public String getEncryptionFunction() {
	return new String (encrFunction);
    }


    /**
     * Returns a copy of the key material. Note that we always generate
     * copies, since we don't want anyone else wiping the key contents.
     *
     * @return the key material
     */

    @Override
    public synchronized byte[] getEncoded() {
        return key.clone();
    }

    /**
     * Get the format of the key.
     *
     * @return String format of the key
     *
     */

    @Override
    public String getFormat() {
        return strings[6];
    }

    /**
     * Generate hashcode for this object.
     *
     * This method returns a number computed by summing the values
     * in the key field and the salt field and xoring them with
     * the iterationCount and the keyLength.
     */
    @Override
    public int hashCode() {
        int val = 0;
        for( int i=1; i < key.length; i++ )
            val += key[i] * i;
        for( int i=1; i < salt.length; i++ )
            val += salt[i] * i;
        val ^= iCount;
        val ^= keyLen;
        val ^= getEncryptionFunction().toLowerCase().hashCode();

        return val;
    }

    /**
     * Determines if the other object is equal to this object.
     *
     * This method will return logical true if the other object
     * is non-null, is an instance of SecretKey and has the same
     * encoded key as this one.
     *
     * @param other The object to be compared for equality with this
     *              object.
     *
     * @return A value of logical true is returned if the objects
     * are considered equal.  A value of logical false is returned
     * if they are not considered equal.
     *
     */
    @Override
    public boolean equals(Object other) {

        if (other == this)
            return true;

        if (!(other instanceof SecretKey))
            return false;

		// get Plain encoding
    	byte[] pEnc = ((SecretKey)other).getEncoded();

        // compare encodings
        boolean rc = Arrays.equals(getEncoded(), pEnc);

        // erase plain contents
        if (pEnc != null) Arrays.fill(pEnc, (byte)0x0);

        return rc;
    }

}
