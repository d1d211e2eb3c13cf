/*
 * Stand-in for the outside interface ibm.security.internal.interfaces.TlsMasterSecret: a TLS master secret key.
 * It is java.base's sun.security.internal.interfaces.TlsMasterSecret.
 */
package ibm.security.internal.interfaces;

public interface TlsMasterSecret extends sun.security.internal.interfaces.TlsMasterSecret {
}
