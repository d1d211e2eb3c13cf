package com.ibm.crypto.provider;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.DSAParams;

/**
 * 
 * This class implements the Digital Signature Algorithm (DSA). 
 * 
 * The input data is not digested; at most its first 20 bytes are
 * used directly as the hash, most significant byte first.
 * 
 * @see java.security.Signature
 */
public class DatawithDSA extends SignatureSpi
{
    //
    // Signature States
    //
    private static final int UNINITIALIZED = 0;
    private static final int SIGN          = 1;
    private static final int VERIFY        = 2;

    // States
    private int state = UNINITIALIZED;
    
    // DSA parameters
    private BigInteger publicKey;   // y
    private BigInteger privateKey;  // x
    private BigInteger prime;       // p
    private BigInteger subprime;    // q
    private BigInteger generator;   // g
    private DSAParams   params;

    private static final int BUFFER_SIZE = 256;
    private  int count = 0;
    private byte buffer[] = new byte[BUFFER_SIZE];

    static final private String[] stateNames;
    
/**
 * Constructor for the DSA signature class.
 */
    public DatawithDSA() throws 
        NoSuchAlgorithmException, NoSuchProviderException
    {
    }
    
/**
 * Returns the parameters used with this signature object.
 * Not supported.
 *
 * @param param A string specifying which parameter to retrieve.
 * @return The parameter object.
 * @exception InvalidParameterException If the param string is invalid.
 */
    @Override
    protected Object engineGetParameter(String param)
        throws InvalidParameterException
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Initializes the signature engine in order to generate a signature.
     *
     * @param key the key used to generate the signature.
     * @exception InvalidKeyException if the key is not a DSA private key.
     */
    @Override
    protected void engineInitSign(PrivateKey key)
        throws InvalidKeyException
    {
	if (!(key instanceof java.security.interfaces.DSAPrivateKey)) {
	    throw new InvalidKeyException(strings[3]+key);
	}
	state = SIGN;
	java.security.interfaces.DSAPrivateKey dsaKey = (java.security.interfaces.DSAPrivateKey)key;
	privateKey    = dsaKey.getX();
	if ((params = dsaKey.getParams()) == null) {
	    throw new InvalidKeyException(strings[0]);
	}
	prime        = params.getP();
	subprime     = params.getQ();
	generator    = params.getG();
        count        = 0;
    }

    /**
     * Initialize this object for verification. 
     *
     * @param key the key used to verify the signature.
     * @exception InvalidKeyException if the key is not a DSA public key.
     */
    @Override
    protected void engineInitVerify(PublicKey key) throws InvalidKeyException
    {
	if (!(key instanceof java.security.interfaces.DSAPublicKey)) {
	    throw new InvalidKeyException(strings[1]+key);
	}
	state = VERIFY;
	java.security.interfaces.DSAPublicKey dsaKey = (java.security.interfaces.DSAPublicKey)key;
	publicKey    = dsaKey.getY();
	if ((params = dsaKey.getParams()) == null) {
	    throw new InvalidKeyException(strings[0]);
	}
	prime        = params.getP();
	subprime     = params.getQ();
	generator    = params.getG();
        count        = 0;
    }

/**
 * Sets a parameter in the signature engine. Not supported.
 *
 * @param param The parameter name string.
 * @param value The parameter value object.
 * @exception InvalidParameterException If the parameter is invalid.
 */
    @Override
    protected void engineSetParameter(String param, Object value)
        throws InvalidParameterException
    {
        throw new UnsupportedOperationException();
    }

    // x := b ** -1 mod m
    /**
     * Computes the inverse of b modulo m with the extended
     * Euclidean algorithm.
     *
     * @param b BigInteger, value to invert.
     * @param m BigInteger, the modulus.
     * @return BigInteger, x where b*x=1 (mod m).
     */
    private BigInteger inverse(BigInteger b, BigInteger m)
    {
        BigInteger c, d, v, y, r, s, temp2;

	c = b;
	d = m;
	v = BigInteger.ZERO;
	y = BigInteger.ONE;

	do {
	    // r := the quotient and s := the remainder of d/c
	    r = d.divide(c);
	    s = d.subtract(r.multiply(c));
	    d = c;
	    c = s;
	    // y = v - r * y
	    temp2 = v;
	    v = y;
    	y = temp2.subtract(r.multiply(y));
	}
	while (c.compareTo(BigInteger.ZERO) > 0);

	return v.mod(m);
    }


/**
 * Generate a signature for the input data gathered to date.
 *
 * @return byte buffer containing the signature.
 * @exception SignatureException If the signature cannot be encoded.
 */
    @Override
    protected byte[] engineSign()
        throws SignatureException
    {
	int hashLength = 20;
	byte [] hash = null;

        // at most the first hashLength bytes of the input serve as the hash
        if (count >= hashLength)
            {
               hash = new byte[hashLength];
               System.arraycopy(buffer, 0, hash, 0, hashLength);
            }
        else
            {
               hash = new byte[count];
               System.arraycopy(buffer, 0, hash, 0, count);
            }
        count = 0;    // reset hash

	int numBits = 0;
	BigInteger k, r, s, hashNumber;
	SecureRandom rand = new SecureRandom();

	// pick k with 1 < k < q
	for (;;) {
	    numBits = subprime.bitLength();
	    k = new BigInteger(numBits, rand);
	    if (k.compareTo(subprime) < 0 && k.compareTo(BigInteger.ONE) > 0)
		break;
	}	    

	BigInteger kinv = inverse(k, subprime);
	// r = (g ** k mod p) mod q
	r = generator.modPow(k, prime).mod(subprime);
        hashNumber = new BigInteger(1, hash); 	
	// s = ((hash + (x * r)) * kinv) mod q
	s = hashNumber.add(privateKey.multiply(r)).multiply(kinv).mod(subprime);

	BigInteger[] outputs = new BigInteger[2];
	outputs[0] = r;
	outputs[1] = s;

	try {
	    DerOutputStream bs = new DerOutputStream(100);
	    bs.putInteger(outputs[0]);
	    bs.putInteger(outputs[1]);
	    return new DerValue(DerValue.tag_Sequence, bs.toByteArray()).toByteArray();
	} catch (IOException ioe) {
	    throw new SignatureException(strings[9]);
	}	

    }
    
/**
 * Updates the signature using the specified byte value.
 *
 * @param b The input byte.
 * @exception SignatureException If the signature object is not ready.
 */
    @Override
    protected void engineUpdate(byte b)
        throws SignatureException
    {
      if (buffer.length <= count + 1)
        {
            byte newbuffer[] = new byte[count + BUFFER_SIZE];
            System.arraycopy(buffer,0,newbuffer,0,count);
            buffer = newbuffer;
        }
        buffer[count] = b;
        count++;
    }

    /**
     * Updates the signature using the specified byte array.
     *
     * @param data The input data.
     * @param offset The offset into the byte array.
     * @param len The number of bytes to use, starting at offset.
     * @exception SignatureException If the signature object is not initialized properly.
     */
    @Override
    protected void engineUpdate(byte[] data, int offset, int len)
        throws SignatureException
    {
      if (buffer.length <= count + len)
        {
            byte newbuffer[] = new byte[count + len + BUFFER_SIZE];
            System.arraycopy(buffer,0,newbuffer,0,count);
            buffer = newbuffer;
        }
        System.arraycopy(data,offset,buffer,count,len);
        count += len;
    }

    /** 
     * Verify a DSA signature.
     *
     * @param signature the DER encoded signature.
     * @return true if the signature is verified, false otherwise.
     */
    @Override
    protected boolean engineVerify(byte[] signature)
        throws SignatureException 
    {
	DerValue[] values = null;
	BigInteger r = null;
	BigInteger s = null;
        
	try {
	    DerInputStream in = new DerInputStream(signature);
	    values = in.getSequence(2);
	    if (values.length < 2) { throw new IOException(); }
	    r = values[0].getInteger();
	    s = values[1].getInteger();
	} catch (IOException ioe) {
	    throw new SignatureException(strings[2]+ ioe);
	}

	if (r.compareTo(BigInteger.ZERO) <= 0) { count = 0; return false; }
	if (s.compareTo(BigInteger.ZERO) <= 0) { count = 0; return false; }
	if (r.compareTo(subprime) >= 0) { count = 0; return false; }
	if (s.compareTo(subprime) >= 0) { count = 0; return false; }

	int hashLength = 20;
        byte [] hash = null;

        // at most the first hashLength bytes of the input serve as the hash
        if (count >= hashLength)
           {
              hash = new byte[hashLength];
              System.arraycopy(buffer, 0, hash, 0, hashLength);
           }
        else
           {
              if (count == 0)
                 return false;
              hash = new byte[count];
              System.arraycopy(buffer, 0, hash, 0, count);
              
           }
        count = 0;   // reset hash

        BigInteger hashNum;
        BigInteger w, u1, u2, v;

	hashNum = new BigInteger(1, hash); 
	w = s.modInverse(subprime);
	u1 = ((hashNum.multiply(w)).mod(subprime));
	u2 = ((r.multiply(w)).mod(subprime));
	v = ((generator.modPow(u1, prime)).multiply(publicKey.modPow(u2, prime)))
	    .mod(prime)
	    .mod(subprime);
	
	return v.compareTo(r) == 0;
    }

    /** 
     * Returns a formatted string describing the Signature implementation. 
     */
    @Override
    public String toString()
    {
	StringBuffer str = new StringBuffer(128);
	str.append(strings[4]);
	str.append(stateNames[state]);
	str.append(')');
	if (state == UNINITIALIZED) { return str.toString(); }
	str.append(strings[5]);
	str.append(strings[7]);
	str.append(prime.toString(16));   // hexadecimal
	str.append(strings[5]); 
	str.append(strings[6]);
	str.append(subprime.toString(16));
	str.append(strings[5]);
	str.append(strings[8]);
	str.append(generator.toString(16));
	str.append("\n");					

	return str.toString();
    }
  private static final String[] strings;
  private static char[] toXorChars(String s)
          {
            char[] ret = s.toCharArray();
            if (ret.length < 2) ret[0] ^= '\\';
            return ret;
          }
  private static String decryptString(char[] data)
          {
            int length = data.length;
            int i = 0;
            char c;
            while (length > i)
                    {
                      c = data[i];
                      switch (i % 5)
                            {
                              case 0:
                               c = (char) (43 ^ c);
                                break;
                              case 1:
                               c = (char) (88 ^ c);
                                break;
                              case 2:
                               c = (char) (104 ^ c);
                                break;
                              case 3:
                               c = (char) (53 ^ c);
                                break;
                              default:
                               c = (char) (92 ^ c);
                                break;
                            }
                      data[i] = c;
                      i += 1;
                    }
            return new String(data).intern();
          }

    static
              {
                String[] array = new String[10];
                String[] target = array;
                int index = 0;
                String encoded = "";
                int step = -1;
                String[] messages = null;
                while (true) {
                  String decoded =
			  DatawithDSA.decryptString(
			  DatawithDSA.toXorChars(encoded));
                  switch (step) {
			case 0 :
				target[index] = decoded;
				target = array;
				index = 2;
				encoded = "";
				step = 1;
			continue;
			case 1 :
				target[index] = decoded;
				target = array;
				index = 3;
				encoded = "";
				step = 2;
			continue;
			case 2 :
				target[index] = decoded;
				target = array;
				index = 4;
				encoded = "";
				step = 3;
			continue;
			case 3 :
				target[index] = decoded;
				target = array;
				index = 5;
				encoded = "";
				step = 4;
			continue;
			case 4 :
				target[index] = decoded;
				target = array;
				index = 6;
				encoded = "";
				step = 5;
			continue;
			case 5 :
				target[index] = decoded;
				target = array;
				index = 7;
				encoded = "";
				step = 6;
			continue;
			case 6 :
				target[index] = decoded;
				target = array;
				index = 8;
				encoded = "";
				step = 7;
			continue;
			case 7 :
				target[index] = decoded;
				target = array;
				index = 9;
				encoded = "";
				step = 8;
			continue;
			case 8 :
				target[index] = decoded;
				messages = array;
				// the following three entries are the state names
				array = new String[3];
				target = array;
				index = 0;
				encoded = "";
				step = 9;
			continue;
			case 9 :
				target[index] = decoded;
				target = array;
				index = 1;
				encoded = "";
				step = 10;
			continue;
			case 10 :
				target[index] = decoded;
				target = array;
				index = 2;
				encoded = "";
				step = 11;
			continue;
			case 11 :
				target[index] = decoded;
				strings = messages;
				stateNames = array;
			break;
		default :
				target[index] = decoded;
				target = array;
				index = 1;
				encoded = "";
				step = 0;
			continue;
			}
		  break;
		}
	}
}
