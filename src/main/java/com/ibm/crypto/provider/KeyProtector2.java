/*
 * Protects keys with a password so they can be stored, and recovers them later. Private keys are
 * encrypted with password-based triple-DES under a fresh 8-byte salt and 200000 iterations, then
 * DER-encoded as EncryptedPrivateKeyInfo. unwrapPrivateKey picks the decryption path from the
 * stored algorithm OID, including a digest-based XOR scheme in unwrapKeyData that has no wrap
 * counterpart here, and then rebuilds the key through a KeyFactory. Other keys are serialized into
 * a SealedObject with the PBEWithMD5AndTripleDESCipher engine and read back by unsealKey. Each
 * wrap, unwrap, seal and unseal method derives its key from the password given to the constructor.
 */
package com.ibm.crypto.provider;

import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;
import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.x509.AlgorithmId;

import java.io.IOException;
import java.io.NotSerializableException;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SealedObject;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

final class KeyProtector2 {

	/**
	 * Algorithm OIDs are set once in the static initializer and are either written into, or
	 * matched against, the AlgorithmId of each EncryptedPrivateKeyInfo.
	 */
	private static final String md5TripleDesOid;
	private static final String legacyOid;
	private static final String shaTripleDesOid;
	/**
	 * Iteration count for every newly wrapped or sealed key. Unwrapping reads the count from the
	 * stored parameters instead, so entries made with another count still decode.
	 */
	private static final int iterationCount = 200000;
	/**
	 * Length in bytes of the seed, of each keystream block and of the trailing check value in
	 * unwrapKeyData's input. It must equal the output size of the digest used there.
	 */
	private static final int digestSize = 20;
	/**
	 * The caller's array itself is kept, not a copy, so later changes the caller makes to it are
	 * seen by every method here.
	 */
	private char[] password;
	/**
	 * Holds the password's two-byte-per-char form only while unwrapKeyData runs; finalize zeroes
	 * it if it is still set.
	 */
	private byte[] passwdBytes;
	/**
	 * Looked up once by name in the static initializer and handed to each CipherForKeyProtector.
	 * Security.getProvider yields null when no provider of that name is installed.
	 */
	private static Provider ibmProvider;

	/**
	 * A null password is rejected here, so later methods never see a null password.
	 */
	KeyProtector2(char[] password) {
		if(password == null) {
			throw new IllegalArgumentException(encodedStrings[12]);
		}
		this.password = password;
	}

	@Override
	protected void finalize() {

		if(passwdBytes != null) {
			Arrays.fill(passwdBytes, (byte)0x00);
			passwdBytes = null;
		}
		
	}


	/**
	 * Encrypts the key's encoded form under a key derived from the password, salt and count. It
	 * returns the DER encoding of an EncryptedPrivateKeyInfo whose AlgorithmId carries
	 * md5TripleDesOid plus the encoded salt and count, which is exactly what the matching branch
	 * of unwrapPrivateKey reads back.
	 */
	byte[] wrapPrivateKeyMd5(PrivateKey privateKey) throws Exception {

		SecureRandom random;
		try {
			// Prefers the named generator and falls back to the platform default only when that
			// algorithm is not available.
			random = SecureRandom.getInstance(encodedStrings[7]);
		} catch(NoSuchAlgorithmException e) {

			random = new SecureRandom();
		}        
		// A new salt on every call means wrapping the same key twice yields different output.
		byte[] salt = new byte[8];        
		random.nextBytes(salt);

		PBEParameterSpec pbeSpec = new PBEParameterSpec(salt, iterationCount); 
		PBEKeySpec keySpec = new PBEKeySpec(password);
		PBEKey pbeKey = new PBEKey(keySpec, encodedStrings[5]);

		Arrays.fill(keySpec.getPassword(), ' ');

		PBEWithMD5AndTripleDESCipher cipher = new PBEWithMD5AndTripleDESCipher();
		cipher.engineInit(Cipher.ENCRYPT_MODE, pbeKey, pbeSpec, null);

		byte[] privateKeyInfo = privateKey.getEncoded();
		byte[] encrKey = cipher.engineDoFinal(privateKeyInfo, 0, privateKeyInfo.length);

		// The parameters are encoded from the same spec that initialized the cipher, so decryption
		// can derive an identical key.
		PBEParameters algParams = new PBEParameters();
		algParams.engineInit (pbeSpec);

		AlgorithmId algId = new AlgorithmId(md5TripleDesOid, algParams.engineGetEncoded());

		EncryptedPrivateKeyInfo encrInfo = new EncryptedPrivateKeyInfo(algId, encrKey);

		DerOutputStream tmp = new DerOutputStream();
		encrInfo.encode(tmp);
		return tmp.toByteArray();
	}


	/**
	 * Same steps as wrapPrivateKeyMd5, but with the PBEWithSHAAnd3KeyTripleDESCipher engine, the
	 * key algorithm name encodedStrings[8] and shaTripleDesOid. unwrapPrivateKey tells the two
	 * formats apart only by that OID.
	 */
	byte[] wrapPrivateKeySha(PrivateKey privateKey) throws Exception {
		SecureRandom random;
		try {
			random = SecureRandom.getInstance(encodedStrings[7]);
		} catch(NoSuchAlgorithmException e) {
			random = new SecureRandom();
		}        
		byte[] salt = new byte[8];        
		random.nextBytes(salt);

		PBEParameterSpec pbeSpec = new PBEParameterSpec(salt, iterationCount); 
		PBEKeySpec keySpec = new PBEKeySpec(password);
		PBEKey pbeKey = new PBEKey(keySpec, encodedStrings[8]);

		Arrays.fill(keySpec.getPassword(), ' ');
		PBEWithSHAAnd3KeyTripleDESCipher cipher = new PBEWithSHAAnd3KeyTripleDESCipher();
		cipher.engineInit(Cipher.ENCRYPT_MODE, pbeKey, pbeSpec, null);

		byte[] privateKeyInfo = privateKey.getEncoded();
		byte[] encrKey = cipher.engineDoFinal(privateKeyInfo, 0, privateKeyInfo.length);
		PBEParameters algParams = new PBEParameters();
		algParams.engineInit(pbeSpec);

		AlgorithmId algId = new AlgorithmId(shaTripleDesOid, algParams.engineGetEncoded());

		EncryptedPrivateKeyInfo encrInfo = new EncryptedPrivateKeyInfo(algId, encrKey);

		DerOutputStream tmp = new DerOutputStream();
		encrInfo.encode(tmp);
		return tmp.toByteArray();
	}

	/**
	 * Chooses a decryption path from the stored OID, obtains the decrypted PKCS#8 bytes, then
	 * builds the key with a KeyFactory for the algorithm OID found inside them. An OID matching
	 * none of the three fields ends in UnrecoverableKeyException.
	 */
	Key unwrapPrivateKey(EncryptedPrivateKeyInfo encrInfo) throws UnrecoverableKeyException, NoSuchAlgorithmException {
		byte[] encodedKey = null;
		try {
			String oid = encrInfo.getAlgorithmId().getOID().toString();
			if(oid.equals(legacyOid)) {
				// This path ignores the stored algorithm parameters, because the seed and the
				// check value travel inside the encrypted data itself.
				encodedKey = unwrapKeyData(encrInfo.getEncryptedData());
			} else if(oid.equals(md5TripleDesOid)) {
				PBEParameters aps = new PBEParameters();
				// Salt and iteration count come from the stored parameters, decoded into a
				// PBEParameterSpec through the class named by encodedStrings[10].
				aps.engineInit(encrInfo.getAlgorithmId().getParameters());

				PBEParameterSpec pbeSpec = (PBEParameterSpec)aps.engineGetParameterSpec(Class.forName(encodedStrings[10]));

				PBEKeySpec keySpec = new PBEKeySpec(password);
				PBEKey pbeKey = new PBEKey(keySpec, encodedStrings[5]);

				Arrays.fill(keySpec.getPassword(), ' ');

				PBEWithMD5AndTripleDESCipher cipher = new PBEWithMD5AndTripleDESCipher();
				cipher.engineInit(Cipher.DECRYPT_MODE, pbeKey, pbeSpec, null);
				encodedKey = cipher.engineDoFinal(encrInfo.getEncryptedData(), 0,
					encrInfo.getEncryptedData().length);
			} 
			else if(oid.equals(shaTripleDesOid)) {
				PBEParameters aps = new PBEParameters();
				aps.engineInit(encrInfo.getAlgorithmId().getParameters());
				PBEParameterSpec pbeSpec = (PBEParameterSpec) aps.engineGetParameterSpec(Class.forName(encodedStrings[10]));

				PBEKeySpec keySpec = new PBEKeySpec(password);
				PBEKey pbeKey = new PBEKey(keySpec, encodedStrings[8]);

				Arrays.fill(keySpec.getPassword(), ' ');
				PBEWithSHAAnd3KeyTripleDESCipher cipher = new PBEWithSHAAnd3KeyTripleDESCipher();
				cipher.engineInit(Cipher.DECRYPT_MODE, pbeKey, pbeSpec, null);
				encodedKey = cipher.engineDoFinal(encrInfo.getEncryptedData(), 0,
					encrInfo.getEncryptedData().length);
			} else {
				throw new UnrecoverableKeyException(encodedStrings[11]);
			}

			PrivateKeyInfo privateKeyInfo = new PrivateKeyInfo(encodedKey);
			// The key algorithm is taken from the decrypted data, not from the outer AlgorithmId,
			// which names only the protection scheme.
			String keyAlgOid = privateKeyInfo.getAlgorithmId().getOID().toString();

			KeyFactory kFac = null;
			// Tries the provider named encodedStrings[3] first. If it lacks the algorithm,
			// provider encodedStrings[1] is tried, and if that one is not installed the first
			// NoSuchAlgorithmException is rethrown. A missing first provider becomes an unchecked
			// RuntimeException.
			try {
				kFac = KeyFactory.getInstance(keyAlgOid, encodedStrings[3]);
			} catch(NoSuchProviderException e) {

				throw new RuntimeException(e.getMessage());
			} catch(NoSuchAlgorithmException e) {
				try {
					kFac = KeyFactory.getInstance(keyAlgOid, encodedStrings[1]);
				} catch(NoSuchProviderException ee) {
					throw e;
				}
			}

			return kFac.generatePrivate(new PKCS8EncodedKeySpec(encodedKey));
		} catch(IOException e) {
			throw new UnrecoverableKeyException(e.getMessage());
		} catch(ClassNotFoundException e) {
			throw new UnrecoverableKeyException(e.getMessage());
		} catch(NoSuchPaddingException e) {
			throw new UnrecoverableKeyException(e.getMessage());
		} catch(IllegalBlockSizeException e) {
			throw new UnrecoverableKeyException(e.getMessage());
		} catch(InvalidParameterException e) {
			throw new UnrecoverableKeyException(e.getMessage());
		} catch(InvalidAlgorithmParameterException e) {
			throw new UnrecoverableKeyException(e.getMessage());
		} catch(InvalidParameterSpecException e) {
			throw new UnrecoverableKeyException(e.getMessage());
		} catch(InvalidKeyException e) {
			throw new UnrecoverableKeyException(e.getMessage());
		} catch(InvalidKeySpecException e) {
			throw new UnrecoverableKeyException(e.getMessage());
		} catch(BadPaddingException e) {
			throw new UnrecoverableKeyException(e.getMessage());
		}
	}

	/**
	 * Input layout is digestSize seed bytes, then keySize encrypted bytes, then digestSize check
	 * bytes. The keystream is a digest chain, where block 1 = H(password bytes || seed) and block
	 * n = H(password bytes || block n-1), XORed with the encrypted bytes. The result is returned
	 * only when H(password bytes || plain) equals the check bytes.
	 */
	byte[] unwrapKeyData(byte[] enc) throws UnrecoverableKeyException, NoSuchAlgorithmException {
		MessageDigest sha;
		try {
			// Same provider fallback as the KeyFactory lookup, except that a missing second
			// provider raises a new NoSuchAlgorithmException with message encodedStrings[2].
			sha = MessageDigest.getInstance(encodedStrings[4], encodedStrings[3]);
		} catch(NoSuchProviderException e) {
			throw new RuntimeException(e.getMessage());
		} catch(NoSuchAlgorithmException e) {
			try {
				sha = MessageDigest.getInstance(encodedStrings[4], encodedStrings[1]);
			} catch(NoSuchProviderException ee) {
				throw new NoSuchAlgorithmException(encodedStrings[2]);
			}
		}

		byte[] iv = new byte[digestSize];
		System.arraycopy(enc, 0, iv, 0, digestSize);
		// Example: a 100-byte input gives keySize 100 - 20 - 20 = 60 and numRounds 3. A 105-byte
		// input gives keySize 65 and numRounds 4, with the last block contributing only 5 bytes.
		int keySize = enc.length - digestSize - digestSize;

		int numRounds = keySize / digestSize;        
		if((keySize % digestSize) != 0) {
			numRounds++;
		}

		byte[] encryptedKey = new byte[keySize];
		System.arraycopy(enc, digestSize, encryptedKey, 0, keySize);
		byte[] digest = new byte[encryptedKey.length];
		byte[] plain = new byte[encryptedKey.length];
		passwdBytes = new byte[password.length * 2];
		
		int j, index;

		index = 0;
		// Each char becomes two bytes, high byte first, so 'A' (0x0041) becomes 0x00 0x41.
		for(j = 0; j < password.length; j++) {
			passwdBytes[index++] = (byte)(password[j] >> 8);
			passwdBytes[index++] = (byte)password[j];
		}

		index = 0;
		byte[] input = iv;
		for(int i = 0; i < numRounds; ++i) {
			sha.update(passwdBytes);
			sha.update(input);
			// Each digest becomes the next round's input, which chains the blocks.
			input = sha.digest();
			
			sha.reset();
			// Every round but the last copies a full block. The last copies only the remaining
			// digest.length - index bytes, so the keystream is exactly keySize long.
			if(i < (numRounds - 1)) {
				System.arraycopy(input, 0, digest, index, input.length);
				index += digestSize;
			} else {
				System.arraycopy(input, 0, digest, index, digest.length - index);
				index += digestSize;
			}

		}

		for(int i = 0; i < plain.length; i++) {
			plain[i] = (byte)(encryptedKey[i] ^ digest[i]);
		}

		// The password bytes enter the digest before they are wiped, so the check hash still
		// covers them.
		sha.update(passwdBytes);

		Arrays.fill(passwdBytes, (byte)0x00);
		passwdBytes = null;

		sha.update(plain);
		byte[] check = sha.digest();
		sha.reset();

		// The expected value sits right after the encrypted bytes, in the last digestSize bytes of
		// the input. Any mismatch, including one caused by a wrong password, ends in
		// UnrecoverableKeyException.
		for(int i = 0; i < check.length; i++) {
			if(check[i] != enc[digestSize + keySize + i]) {
				throw new UnrecoverableKeyException(encodedStrings[0]);
			}
		}
		return plain;
	}

	/**
	 * Serializes and encrypts a key into a SealedObject. The SealedObject keeps the cipher's
	 * parameters, which carry the salt and count that unsealKey needs. A key that cannot be
	 * serialized becomes UnrecoverableKeyException.
	 */
	SealedObject sealKey(Key key) throws Exception {

		SecureRandom random;
		try {
			random = SecureRandom.getInstance(encodedStrings[7]);
		} catch(NoSuchAlgorithmException e) {
			random = new SecureRandom();
		}

		byte[] salt = new byte[8];
		random.nextBytes(salt);

		PBEParameterSpec pbeSpec = new PBEParameterSpec(salt, iterationCount); 
		PBEKeySpec keySpec = new PBEKeySpec(password);
		
		PBEKey pbeKey = new PBEKey(keySpec, encodedStrings[5]);

		Arrays.fill(keySpec.getPassword(), ' ');
		PBEWithMD5AndTripleDESCipher cipher = new PBEWithMD5AndTripleDESCipher();
		// The engine is used through CipherForKeyProtector because SealedObject takes a
		// javax.crypto.Cipher, not a bare engine.
		Cipher pbeCipher = new CipherForKeyProtector(cipher, ibmProvider, encodedStrings[5]);
		pbeCipher.init(Cipher.ENCRYPT_MODE, pbeKey, pbeSpec);

		try {
			return new SealedObject(key, pbeCipher);
		} catch(NotSerializableException ee) {
			throw new UnrecoverableKeyException(encodedStrings[6]);
		}
	}

	/**
	 * Reverses sealKey, taking the salt and count from the parameters stored in the sealed object;
	 * a sealed object without them is refused.
	 */
	Key unsealKey(SealedObject so) throws NoSuchAlgorithmException, UnrecoverableKeyException {
		try {
			PBEKeySpec keySpec = new PBEKeySpec(password);
			PBEKey pbeKey = new PBEKey(keySpec, encodedStrings[5]);

			Arrays.fill(keySpec.getPassword(), ' ');

			SealedObjectForKeyProtector soForKp = null;
			// A plain SealedObject is wrapped in SealedObjectForKeyProtector, the type whose
			// getParameters and getObject are used below.
			if(!(so instanceof SealedObjectForKeyProtector)) {
				soForKp = new SealedObjectForKeyProtector(so);
			} else {
				soForKp = (SealedObjectForKeyProtector)so;
			}

			AlgorithmParameters ap = soForKp.getParameters();
			if(ap == null) {
				throw new UnrecoverableKeyException(encodedStrings[9]);
			}

			PBEWithMD5AndTripleDESCipher cipher = new PBEWithMD5AndTripleDESCipher();

			Cipher pbeCipher = new CipherForKeyProtector(cipher, ibmProvider, encodedStrings[5]);
			pbeCipher.init(Cipher.DECRYPT_MODE, pbeKey, ap);
			return (Key)soForKp.getObject(pbeCipher);
		} catch(IOException e) {
			throw new UnrecoverableKeyException(e.getMessage());
		} catch(ClassNotFoundException e) {
			throw new UnrecoverableKeyException(e.getMessage());
		} catch(InvalidKeyException e) {
			throw new UnrecoverableKeyException(e.getMessage());
		} catch(InvalidKeySpecException e) {
			throw new UnrecoverableKeyException(e.getMessage());
		} catch(NoSuchPaddingException e) {
			throw new UnrecoverableKeyException(e.getMessage());
		} catch(IllegalBlockSizeException e) {
			throw new UnrecoverableKeyException(e.getMessage());
		} catch(InvalidAlgorithmParameterException e) {
			throw new UnrecoverableKeyException(e.getMessage());
		} catch(BadPaddingException e) {
			throw new UnrecoverableKeyException(e.getMessage());
		}
	}

	/**
	 * Holds decoded entries 3 through 15, so encodedStrings[k] is decoded entry k + 3.
	 */
	private static final String[] encodedStrings;

	static {

		// Strings are kept XOR-masked with a five-value key; the three OIDs come first.
		String[] x = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
		String[] decoded = new String[x.length];

		for(int i = 0; i < x.length; i++) {
			char[] c2 = x[i].toCharArray();
			for(int i2 = 0; c2.length > i2; i2++)
				c2[i2] = (char)(c2[i2] ^ (i2 % 5 == 0 ? 9 : i2 % 5 == 1 ? 1 : i2 % 5 == 2 ? 21 : i2 % 5 == 3 ? 2 : 36));
			// Interning makes each value the canonical String instance.
			decoded[i] = new String(c2).intern();
		}

		legacyOid = decoded[0];
		shaTripleDesOid = decoded[1];
		md5TripleDesOid = decoded[2];

		// Thirteen entries, which are the 16 decoded values minus the three OIDs.
		String[] s = new String[13];
		System.arraycopy(decoded, 3, s, 0, s.length);
		encodedStrings = s;
		ibmProvider = Security.getProvider(encodedStrings[3]);
	}
}
