package com.ibm.crypto.provider;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgIdDSA;
import com.ibm.security.x509.X509Key;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.interfaces.DSAParams;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
* A DSA public key held in X509Key form.
*
* The key bits are the DER encoded INTEGER y; the algorithm
* identifier is an AlgIdDSA carrying the parameters p, q and g.
*
* @see AlgIdDSA
*/
final class DSAPublicKey extends X509Key implements java.security.interfaces.DSAPublicKey, Serializable 
{
    static final long serialVersionUID = -2034453286688059956L;

    /**
    * The public key.
    * @serial
    */
    private BigInteger y; //public key

    /**
     * Creates a DSA public key from y and the parameters p, q and g.
     */
    public DSAPublicKey(BigInteger y, BigInteger p, BigInteger q, BigInteger g)
	throws InvalidKeyException
    {
	this.y = y;
	algid = new AlgIdDSA(p, q, g);
	try {
	    key = new DerValue(DerValue.tag_Integer, y.toByteArray()).toByteArray();
	    encode();
	}
	catch (IOException ie) {
	    throw new InvalidKeyException(strings[0]+ie.getMessage());
	}
    }

    /**
     * Create a DSA public key from its encoding.
     * 
     * @param encoded a valid X509 encoding
     * @exception InvalidKeyException if the encoding is invalid
     */
    public DSAPublicKey(byte[] encoded) throws InvalidKeyException {
        decode(encoded);
    }

    /**
     * Returns the key bits.
     *
     * @return the key bits.
     */
    @Override
    public BigInteger getY() {
        return y;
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
     * Parses the key bits.
     * <p>
     * Initializes the y key value.
     *
     * @exception InvalidKeyException if there was a problem parsing the key bits.
     */
    protected void parseKeyBits() throws InvalidKeyException {
  	try {
	    DerInputStream derKeyStream = new DerInputStream(key);
	    y = derKeyStream.getInteger();
	}
	catch (IOException ie) {
	    throw new InvalidKeyException(strings[2]+ie.getMessage());
	}
    }

  
  @Override
  public String toString()
  {
                   StringBuffer stringBuffer = new StringBuffer(strings[1]);
                   stringBuffer.append(this.y.toString());
                   stringBuffer.append('\n');
                   return stringBuffer.toString();
  }
  private static final String[] strings;

    static
      {
        String[] array = new String[3];
        String[] target = array;
        int index = 0;
        String encoded = "";
        int step = -1;
	while (true) {
        char[] chars = encoded.toCharArray();
        for (int pos = 0; pos < chars.length; pos++) {
            int mask;
            switch (pos % 5) {
            case 0 :
                mask = 21;
                break;
            case 1 :
                mask = 39;
                break;
            case 2 :
                mask = 68;
                break;
            case 3 :
                mask = 35;
                break;
            default :
                mask = 1;
                break;
            }
            chars[pos] = (char) (chars[pos] ^ mask);
        }
        String decoded = new String(chars).intern();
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
	    strings = array;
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
