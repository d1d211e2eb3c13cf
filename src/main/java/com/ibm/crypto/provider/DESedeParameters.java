package com.ibm.crypto.provider;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.IvParameterSpec;

/**************************************************************************
**
** Description
**
**      The class DESedeParameters is the parameters spi for Triple DES.
**
**************************************************************************/

public final class DESedeParameters extends AlgorithmParametersSpi
{

    private static final String[] messages;
    static {
        String theStrings[] = new String[7];

        switch (0) {
        default:
            theStrings[0] = decode("");
        case 1:
            theStrings[1] = decode("");
        case 2:
            theStrings[2] = decode("");
        case 3:
            theStrings[3] = decode("");
        case 4:
            theStrings[4] = decode("");
        case 5:
            theStrings[5] = decode("");
        case 6:
            theStrings[6] = decode("");
        }

        messages = theStrings;
    }



    /**************************************************************************
    **
    ** Description
    **
    **      Removes the XOR mask from an entry of the string table.
    **
    **************************************************************************/

    private static String decode (String masked)
    {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
            case 0:
                mask = 22;
                break;
            case 1:
                mask = 39;
                break;
            case 2:
                mask = 23;
                break;
            case 3:
                mask = 82;
                break;
            default:
                mask = 62;
                break;
            }
            chars[i] = (char)(chars[i] ^ mask);
        }
        return new String(chars).intern();
    }



    /**
     * the initialization vector
     */
    private byte[] iv;



    /**************************************************************************
    **
    ** Description
    **
    **      Creates the parameters with the specified parameter
    **      specification. 
    **
    **************************************************************************/

    @Override
    protected void engineInit (AlgorithmParameterSpec spec)
        throws InvalidParameterSpecException
    {
        if (!(spec instanceof IvParameterSpec)) {
            throw new InvalidParameterSpecException(messages[3]);
        }
        byte[] newIv = ((IvParameterSpec)spec).getIV();
        if (newIv.length != 8) {
            throw new InvalidParameterSpecException(messages[2]);
        }
        iv = newIv.clone();
    }




    /**************************************************************************
    **
    ** Description
    **
    **      Imports the specified parameters and decodes them
    **      according to the ASN.1 standard.  
    **
    **************************************************************************/

    @Override
    protected void engineInit (byte[] params)
        throws IOException
    {

        DerInputStream in = null;

        try{
            in = new DerInputStream(params);
        }
        catch(ArrayIndexOutOfBoundsException e){
            throw new IOException(e.getMessage());
        }

        byte[] newIv = in.getOctetString();
        if ((in.available() != 0)) {
            throw new IOException(messages[4]);
        }
        else{
            if (newIv.length != 8) {
                throw new IOException(messages[2]);
            }
            iv = newIv;
        }
    }




    /**************************************************************************
    **
    ** Description
    **
    **      Imports the parameters from params; the format is ignored
    **      and the ASN.1 decoding is used.
    **
    **************************************************************************/

    @Override
    protected void engineInit (byte[] params, String format)
        throws IOException
    {
        engineInit(params);
    }




    /**************************************************************************
    **
    ** Description
    **
    **      Returns a (transparent) specification of this parameters
    **      object.  paramSpec identifies the specification class in
    **      which the parameters should be returned; it must be
    **      assignable to IvParameterSpec.
    **
    **************************************************************************/

    @Override
    protected AlgorithmParameterSpec engineGetParameterSpec (Class paramSpec)
        throws InvalidParameterSpecException
    {
        try{
            Class ivclazz = Class.forName(messages[6]); 
            if(ivclazz.isAssignableFrom(paramSpec)){
                return(new IvParameterSpec(iv));
            }
            else{
                throw new InvalidParameterSpecException(messages[3]);
            }
        }
        catch(ClassNotFoundException e){
            throw new InvalidParameterSpecException(messages[5]+e.getMessage());
        }
    }




    /**************************************************************************
    **
    ** Description
    **
    **      Returns the parameters encoded according to the ASN.1
    **      standard.  
    **
    **************************************************************************/

    @Override
    protected byte[] engineGetEncoded ()
        throws IOException
    {
        DerOutputStream out = new DerOutputStream();
        out.putOctetString(iv);
        return(out.toByteArray());
    }




    /**************************************************************************
    **
    ** Description
    **
    **      Returns the parameters encoded according to the ASN.1
    **      standard; the format is ignored.
    **
    **************************************************************************/

    @Override
    protected byte[] engineGetEncoded (String format)
        throws IOException
    {
        return(engineGetEncoded());
    }




    /**************************************************************************
    **
    ** Description
    **
    **      Returns a string representation of this parameters object.
    **
    **************************************************************************/

    @Override
    protected String engineToString()
    {
        return (messages[1] + (new HexDumpEncoder()).encodeBuffer(iv)+ messages[0]);
    }


}
