/*
 * Looks up a named curve's domain parameters through the platform's EC AlgorithmParameters: a
 * curve name goes in, and an ECParameterSpec or null comes out.
 */
package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;

/**
 * The domain parameters of the named curves (secp256r1, sect163k1, ...), as the JDK's EC parameters know them.
 */
final class ECNamedCurve {
    private ECNamedCurve() {
    }

    /** The parameters of the named curve, or null for a name the JDK does not know. */
    static ECParameterSpec getECParameterSpec(String name) {
        try {
            AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
            parameters.init(new ECGenParameterSpec(name));
            return parameters.getParameterSpec(ECParameterSpec.class);
        } catch (GeneralSecurityException e) {
            // An unknown curve name and a missing provider of EC parameters both end here, so
            // callers must test for null.
            return null;
        }
    }
}
