/*
 * Rebuilds the parameters a SealedObject was sealed with from their encoded form. The base class
 * keeps that form in its protected encodedParams field.
 */
package com.ibm.crypto.provider;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.NoSuchAlgorithmException;

import javax.crypto.SealedObject;

/**
 * A sealed key of the key protector, which gives the password-based parameters it was sealed with.
 */
final class SealedObjectForKeyProtector extends SealedObject {
    private static final long serialVersionUID = 1L;

    SealedObjectForKeyProtector(SealedObject so) {
        // The SealedObject copy constructor takes over the sealed content and encoded parameters
        // of so.
        super(so);
    }

    /** The PBE parameters (salt and iteration count) the object was sealed with, or null if there are none. */
    AlgorithmParameters getParameters() throws IOException, NoSuchAlgorithmException {
        if (encodedParams == null) {
            return null;
        }
        // Asks this provider, through a new IBMJCE, for the PBE parameters rather than whichever
        // provider comes first in the list.
        AlgorithmParameters params = AlgorithmParameters.getInstance("PBE", new IBMJCE());
        // Malformed encodings raise IOException here.
        params.init(encodedParams);
        return params;
    }
}
