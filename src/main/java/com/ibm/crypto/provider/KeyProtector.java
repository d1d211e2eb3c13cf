package com.ibm.crypto.provider;

import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;
import com.ibm.security.x509.AlgorithmId;

import java.io.IOException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.util.Arrays;

// A private key protector.
// The private keys are encrypted and protected in this way:
//
// k: Bytes of the private key.
// n: Length of the private key array.
// i: Number of 160-bit iterations, [n/20].
// r: 160-bit random bits.
// h: A secure hash function.
// p: Byte array representation of the password.
// c: Array of result of each iteration.
//
// h(0) = r;
// h(t) = h(p || h(t-1))
//
// c0,c1...ci-2 = kj ^ h(t); t:1->i-1
// ci-1 = kj ^ all but the last (20 * i) - n bytes of h(i)
//
// D = h(p || k) 
//
// Return: h(0) || c0 || c1...ci-1 || D, encoded as a PrivateKeyInfo
//
// For extracting a key, the same process is followed, except to recover the cj's from h(t)
//

final class KeyProtector {

    private static final int DIGEST_LENGTH = 20;
    private static final int KEY_CHUNK_LENGTH = 20;
    private static final String DIGEST_ALGORITHM;
    private static final String PROTECTION_OID;
    private MessageDigest digest;
    private byte[] passwordBytes;
    private static final String[] strings;
    
    public KeyProtector(char[] password)
    	throws NoSuchAlgorithmException {

    	if (password == null)
    	    throw new IllegalArgumentException(strings[2]);

	try {
	    digest = MessageDigest.getInstance(DIGEST_ALGORITHM, strings[1]);
	} catch (NoSuchProviderException nspe) {
	    digest = MessageDigest.getInstance(DIGEST_ALGORITHM);
	}

	passwordBytes = new byte[password.length * 2];
	for (int i = 0, j = 0; i<password.length; i++) {
	    passwordBytes[j++] = (byte)(password[i] >> 8);
	    passwordBytes[j++] = (byte)password[i];
	}

    }
    
    @Override
    protected void finalize() {
	if (passwordBytes != null) {
	    Arrays.fill(passwordBytes, (byte)0);
	    passwordBytes = null;
	}
    }
    
    public byte[] protect(Key key)
 	throws KeyStoreException {
 	    
	if (key == null)
	    throw new IllegalArgumentException(strings[0]);
		
	byte[] k = key.getEncoded();
	   	    
	int i = k.length/DIGEST_LENGTH;
	if (k.length % DIGEST_LENGTH != 0)
	    i+=1;
	
	byte[] r = new byte[DIGEST_LENGTH];
        SecureRandom random = new SecureRandom();
	random.nextBytes(r); // Create 160-bit random bits.
	
	byte[] c = new byte[k.length];
	int offset = 0;
	byte[] ht = r;
	for (int t = 0; t < i; t++) {
	    digest.update(passwordBytes);
	    digest.update(ht);
	    ht = digest.digest();
	    digest.reset();
	    
	    if (t < i-1)
		System.arraycopy(ht, 0, c, offset, ht.length);
	    else
		System.arraycopy(ht, 0, c, offset, c.length-offset);

	    offset += DIGEST_LENGTH;
	}
	
	byte[] ciphertext = new byte[k.length];
	for(int j=0; j < ciphertext.length; j+=1)
	    ciphertext[j] = (byte) (k[j] ^ c[j]);
	
	byte[] encryptedKey = new byte[r.length + ciphertext.length + DIGEST_LENGTH];
	offset = 0;
	System.arraycopy(r, 0, encryptedKey, offset, r.length);
	offset += r.length;
	System.arraycopy(ciphertext, 0, encryptedKey, offset, ciphertext.length);
	offset += ciphertext.length;

	digest.update( passwordBytes );
        Arrays.fill(passwordBytes, (byte)0);
        passwordBytes = null;
	digest.update( k );
	byte[] D = digest.digest();
	digest.reset();
	System.arraycopy( D, 0, encryptedKey, offset, D.length );
	
	try {
	    AlgorithmId id = new AlgorithmId(new ObjectIdentifier(PROTECTION_OID));
	    PrivateKeyInfo pki = new PrivateKeyInfo(id, encryptedKey, null);
	    return pki.getEncoded();

	} catch (Exception e) {
	    throw new KeyStoreException(e.getMessage());
        }
    }
    
    // Calculate the k from the ci's and
    // the h(t)'s which have to be derived
    // from h(0) with the password.
    // Return the key.
    public Key recover(PrivateKeyInfo pki)
 	throws UnrecoverableKeyException {
 	    
	if (!pki.getAlgorithmId().getOID().toString().equals(PROTECTION_OID))
	    throw new UnrecoverableKeyException(strings[3]);
	
	byte[] encryptedKey = pki.getKeyBytes();
	
	byte[] r = new byte [DIGEST_LENGTH];
	System.arraycopy(encryptedKey, 0, r, 0, DIGEST_LENGTH);
	
	int ciLength = encryptedKey.length - DIGEST_LENGTH - DIGEST_LENGTH;
	int i =ciLength/DIGEST_LENGTH;
	if (ciLength % DIGEST_LENGTH != 0)
	    i+=1;
	    
	byte[] ci = new byte[ciLength];
	System.arraycopy(encryptedKey, DIGEST_LENGTH, ci, 0, ciLength);
	
	byte[] c = new byte[ci.length];
	int offset = 0;
	byte[] ht = r;
	for (int t = 0; t < i; t++) {
	    digest.update(passwordBytes);
	    digest.update(ht);
	    ht = digest.digest();
	    digest.reset();
	    
	    if (t < i-1)
		System.arraycopy(ht, 0, c, offset, ht.length);
	    else
		System.arraycopy(ht, 0, c, offset, c.length-offset);

	    offset += DIGEST_LENGTH;
	}
	
	byte[] k = new byte[ci.length];
	for(int j=0; j < k.length; j+=1)
	    k[j] = (byte) (ci[j] ^  c[j]);
	
	digest.update(passwordBytes);
        Arrays.fill(passwordBytes, (byte)0);
        passwordBytes = null;
	digest.update(k);
	byte[] D = digest.digest();
	digest.reset();
	
	for (int j = 0; j < D.length; j+=1 )
	    if (D[j] != encryptedKey[DIGEST_LENGTH + ciLength + j])
		throw new UnrecoverableKeyException( strings[4] );

	//At this point, we know the keystore password is correct
	//and the keys are not tampered with.

	try {
	    return PrivateKeyInfo.parseKey(new DerValue(k), strings[1] );
	} catch (IOException ioe) {
	    throw new UnrecoverableKeyException(ioe.getMessage());
	}
    }

    // Reverses the XOR masking of an encoded string constant.
    private static String deobfuscate(String s) {
	char[] chars = s.toCharArray();
	for (int i = 0; i < chars.length; i++) {
	    int mask;
	    switch (i % 5) {
	    case 0: mask = 76; break;
	    case 1: mask = 22; break;
	    case 2: mask = 40; break;
	    case 3: mask = 20; break;
	    default: mask = 56; break;
	    }
	    chars[i] = (char) (chars[i] ^ mask);
	}
	return new String(chars).intern();
    }

    static {
	PROTECTION_OID = deobfuscate("");
	DIGEST_ALGORITHM = deobfuscate("");
	strings = new String[] { deobfuscate(""), deobfuscate(""), deobfuscate(""), deobfuscate(""), deobfuscate("") };
    }
}
