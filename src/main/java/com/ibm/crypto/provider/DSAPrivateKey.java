package com.ibm.crypto.provider;

import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgIdDSA;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.interfaces.DSAParams;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
* A DSA private key held as a PKCS #8 PrivateKeyInfo.
*
* The key bits are the DER encoded INTEGER x; the algorithm
* identifier is an AlgIdDSA carrying the parameters p, q and g.
*
* @see AlgIdDSA
*/
final class DSAPrivateKey extends PrivateKeyInfo implements java.security.interfaces.DSAPrivateKey, Serializable 
{
    static final long serialVersionUID = 6681063074876594473L;

    /**
	* The private key.
	* @serial
	*/
    private BigInteger x; //private key

    /**
	* Creates a DSA private key from x and the parameters p, q and g.
	*/
    public DSAPrivateKey(BigInteger x, BigInteger p, BigInteger q, BigInteger g) 
	throws InvalidKeyException
    {
         this.x = x;
	 algid = new AlgIdDSA(p, q, g);
	 try {
	     key = new DerValue(DerValue.tag_Integer, x.toByteArray()).toByteArray();
	     encode();
	 }
	 catch (IOException ie) {
	     throw new InvalidKeyException(strings+ie.getMessage());
	 }
    }
   /**
     * Create a DSA private key from its encoding.
     * 
     * @param encoded a valid DER encoding.
     * @exception InvalidKeyException if the encoding is invalid.
     */
    public DSAPrivateKey(byte[] encoded) throws InvalidKeyException {
	try {
	    decode(encoded);
	}
	catch (IOException ie) {
	    throw new InvalidKeyException(ie.getMessage());
	}
    }

    /**
     * Returns the key parameters.
     *
     * @return the key parameters, or null if they are not available.
     */
    @Override
    public DSAParams getParams() {
	try {
	    if (algid instanceof DSAParams)
		return (DSAParams)algid;
	    AlgorithmParameters algParams = algid.getAlgParameters();
	    if (algParams == null)
		return null;
	    return algParams.getParameterSpec(DSAParameterSpec.class);
	}
	catch (InvalidParameterSpecException ipse) { return null; }
    }

    /**
     * Returns the key bits.
     *
     * @return the key bits.
     */
  @Override
  public BigInteger getX() {
      return this.x;
  }

    /**
     * Parses the key bits.
     * <p>
     * Initializes the x key value.
     *
     * @exception IOException if there was a problem parsing the key bits.
     */
    protected void parseKeyBits() throws IOException {
	DerInputStream derKeyStream = new DerInputStream(key);
	try {
	    x = derKeyStream.getInteger();
	}
	catch (IOException ie) {
	    throw new IOException(ie.getMessage());
	}
    }
  private static final String strings;

    static
      {
        char[] key = "".toCharArray();
        int length = key.length;
        int i = 0;
        char c;
        while (length > i)
        {
          c = key[i];
          switch (i % 5)
          {
            case 0:
              c = (char) (89 ^ c);
              break;
            case 1:
             c = (char) (17 ^ c);
              break;
            case 2:
             c = (char) (78 ^ c);
              break;
            case 3:
             c = (char) (97 ^ c);
              break;
            default:
             c = (char) (96 ^ c);
              break;
          }
          key[i] = c;
          i += 1;
        }
        String decoded = new String(key).intern();
        strings = decoded;
      }
}
