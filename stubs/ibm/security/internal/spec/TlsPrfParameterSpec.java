/*
 * Stand-in for the outside class ibm.security.internal.spec.TlsPrfParameterSpec: the inputs of the TLS PRF.
 * It is java.base's sun.security.internal.spec.TlsPrfParameterSpec.
 */
package ibm.security.internal.spec;

import javax.crypto.SecretKey;

public class TlsPrfParameterSpec extends sun.security.internal.spec.TlsPrfParameterSpec {
    public TlsPrfParameterSpec(SecretKey secret, String label, byte[] seed, int outputLength, String prfHashAlg,
            int prfHashLength, int prfBlockSize) {
        super(secret, label, seed, outputLength, prfHashAlg, prfHashLength, prfBlockSize);
    }
}
