/*
 * Stand-in for the outside class ibm.security.internal.spec.TlsRsaPremasterSecretParameterSpec: the versions
 * (and, where one exists, the encoded secret) of a TLS RSA premaster secret.
 * It is java.base's sun.security.internal.spec.TlsRsaPremasterSecretParameterSpec.
 */
package ibm.security.internal.spec;

public class TlsRsaPremasterSecretParameterSpec extends sun.security.internal.spec.TlsRsaPremasterSecretParameterSpec {
    public TlsRsaPremasterSecretParameterSpec(int clientVersion, int serverVersion) {
        super(clientVersion, serverVersion);
    }

    public TlsRsaPremasterSecretParameterSpec(int clientVersion, int serverVersion, byte[] encodedSecret) {
        super(clientVersion, serverVersion, encodedSecret);
    }
}
