package com.ibm.crypto.provider;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;

public class DSAParameters extends AlgorithmParametersSpi {

    protected BigInteger prime;        // prime number (p)
    protected BigInteger subprime;     // subprime number (q)
    protected BigInteger generator;    // generator   (g)

    /**
     * Initialize this parameter object using the parameters
     * specified in <code>paramSpec</code>.
     *
     * <p> The given parameter specification must be an instance of
     * <code>java.security.spec.DSAParameterSpec</code>.
     *
     * @param paramSpec the parameter specification.
     *
     * @exception InvalidParameterSpecException if the given parameter
     * specification is inappropriate for the initialization of this
     * parameter object.
     */
    @Override
    protected void engineInit(AlgorithmParameterSpec paramSpec)
	throws InvalidParameterSpecException
    {
	if (!(paramSpec instanceof DSAParameterSpec))
	    throw new InvalidParameterSpecException(strings[3]);
	prime        = ((DSAParameterSpec)paramSpec).getP();
	subprime     = ((DSAParameterSpec)paramSpec).getQ();
	generator    = ((DSAParameterSpec)paramSpec).getG();
    }

    /**
     * Import the specified parameters.
     * <p>
     * The parameters are decoded from a DER sequence:
     *
     * <pre>
     * SEQUENCE {
     *          prime            INTEGER,  -- p
     *          subprime         INTEGER,  -- q
     *          generator        INTEGER   -- g
     * }
     * </pre>
     *
     * @param params the encoded parameters.
     *
     * @exception IOException on decoding errors, or if
     * the encoded params are not such a sequence.
     */
    @Override
    protected void engineInit(byte[] params)
	    throws IOException
    {
	DerValue der = new DerValue(params);
	if (der.getTag() != DerValue.tag_Sequence)
	    throw new IOException(strings[8]); 

	der.getData().reset();
	prime        = der.getData().getInteger();
	subprime     = der.getData().getInteger();
	generator    = der.getData().getInteger();

	if (der.getData().available() != 0) {
	    throw new IOException(strings[9]+
				  der.getData().available()+strings[7]);
	}
    }

    /**
     * Import the encoded parameters from the specified params.
     * The decoding scheme name is ignored; the data is always
     * decoded as DER.
     *
     * @param params the encoded parameters.
     * @param decodingMethod the name of the decoding scheme.
     *
     * @exception IOException on decoding errors.
     */
    @Override
    protected void engineInit(byte[] params, String decodingMethod)
	    throws IOException
    {
	engineInit(params);
    }

    /**
     * Returns a (transparent) specification of this parameter object.
     * <code>paramSpec</code> identifies the specification class in which the
     * parameters should be returned. It could, for example, be
     * <code>DSAParameterSpec.class</code>, to indicate that the
     * parameters should be returned in an instance of the
     * <code>DSAParameterSpec</code> class.
     *
     * @param paramSpec the specification class in which
     * the parameters should be returned.
     *
     * @return the parameter specification.
     *
     * @exception InvalidParameterSpecException if the requested
     * parameter specification is inappropriate for this parameter
     * object.
     */
    @Override
    protected AlgorithmParameterSpec engineGetParameterSpec(Class paramSpec) 
	    throws InvalidParameterSpecException
    {
	try
        {
            if (!Class.forName(strings[0]).isAssignableFrom(paramSpec))
                throw new InvalidParameterSpecException(strings[1]);
            
            return new DSAParameterSpec(prime, subprime, generator);
        }
	catch (ClassNotFoundException cnfe) {
            throw new InvalidParameterSpecException(strings[2]+
                                                    cnfe.getMessage());
          }
    }

    /**
     * Return the parameters encoded as a DER sequence of p, q and g.
     *
     * @return the encoded parameters.
     *
     * @exception IOException on encoding errors.
     */
    @Override
    protected byte[] engineGetEncoded()
	    throws IOException
    {
	DerOutputStream out = new DerOutputStream(); 
	DerOutputStream bytes = new DerOutputStream();

	bytes.putInteger(prime);  
	bytes.putInteger(subprime);  
	bytes.putInteger(generator);  
	out.write(DerValue.tag_Sequence, bytes);
	return out.toByteArray();
    }

    /**
     * Returns the parameters in their DER encoding.
     * The format name is ignored.
     *
     * @param format the name of the encoding format.
     *
     * @return the DER encoded parameter values.
     *
     * @exception IOException on encoding errors.
     */
    @Override
    protected byte[] engineGetEncoded(String format)
	    throws IOException
    {
	return engineGetEncoded();
    }

    /** 
     * Returns a formatted string describing the parameters. 
     */
    @Override
    protected String engineToString() 
    {
	return strings[5]+prime.toString()+
	       strings[6]+subprime.toString()+
	       strings[4]+generator.toString()+
	       "\n"; 
    }
    private static final String[] strings;

    static
    {
        String[] array = new String[10];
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
                mask = 107;
                break;
            case 1 :
                mask = 25;
                break;
            case 2 :
                mask = 66;
                break;
            case 3 :
                mask = 93;
                break;
            default :
                mask = 97;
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
