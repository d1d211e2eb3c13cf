/*
 * Stand-in for the outside class ibm.security.internal.spec.TlsMasterSecretParameterSpec: the inputs of the
 * TLS master secret. It is java.base's sun.security.internal.spec.TlsMasterSecretParameterSpec, with the name
 * of the negotiated cipher suite beside it.
 */
package ibm.security.internal.spec;

import javax.crypto.SecretKey;

public class TlsMasterSecretParameterSpec extends sun.security.internal.spec.TlsMasterSecretParameterSpec {
    private final String cipherName;

    public TlsMasterSecretParameterSpec(SecretKey premasterSecret, int majorVersion, int minorVersion,
            byte[] clientRandom, byte[] serverRandom, String cipherName, String prfHashAlg, int prfHashLength,
            int prfBlockSize) {
        super(premasterSecret, majorVersion, minorVersion, clientRandom, serverRandom, prfHashAlg, prfHashLength,
                prfBlockSize);
        this.cipherName = cipherName;
    }

    public String getCipherName() {
        return cipherName;
    }
}
