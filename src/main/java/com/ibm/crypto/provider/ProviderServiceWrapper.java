/*
 * Describes one algorithm of a provider as a Provider.Service and customizes how instances are
 * created and which keys are accepted. newInstance loads the implementation class by name and
 * calls its public no-argument constructor, turning any failure into NoSuchAlgorithmException.
 * supportsParameter accepts keys by kind and encoding format, and it consults the sensitive flag
 * only for PKCS#11 secret and private keys. The provider and algorithm are also kept in the
 * wrapper's own fields for toString.
 */
package com.ibm.crypto.provider;

import com.ibm.crypto.pkcs11impl.provider.PKCS11PrivateKey;
import com.ibm.crypto.pkcs11impl.provider.PKCS11SecretKey;

import java.security.InvalidParameterException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.List;

import javax.crypto.SecretKey;

class ProviderServiceWrapper extends Provider.Service {
	private final Provider provider;
	private final String algorithm;
	private final boolean propertyMatched;

	/**
	 * Attributes are passed to the superclass as null. The flag is fixed once per instance from a
	 * comparison of a system property with a constant.
	 */
	ProviderServiceWrapper(Provider provider, String type, String algorithm, String className, String[] aliases) {
		super(provider, type, algorithm, className, toList(aliases), null);
		this.provider = provider;
		this.algorithm = algorithm;
		if(System.getProperty(encodedStrings[11]).equals(encodedStrings[10]))
			propertyMatched = true;
		else {
			propertyMatched = false;
		}
	}

	private static List<String> toList(String[] aliases) {
		// Null aliases stay null for the superclass instead of becoming a list.
		return (aliases == null) ? null : Arrays.asList(aliases);
	}

	@Override
	public Object newInstance(Object value) throws NoSuchAlgorithmException {
		try {
			getAlgorithm();
			getType();
			Class<?> clazz = Class.forName(getClassName());
			clazz.getConstructors();
			Class.forName(encodedStrings[7]);
			return clazz.getConstructor().newInstance();
		} catch(Exception e) {
			throw new NoSuchAlgorithmException(e);
		}
	}

	@Override
	public boolean supportsParameter(Object value) {
		if(value == null)
			return false;
		if(!(value instanceof Key))
			throw new InvalidParameterException(encodedStrings[4]);
		getAlgorithm();
		getType();
		Key key = (Key)value;
		key.getAlgorithm();
		// SecretKey is tested first, so a key implementing several of these interfaces is judged
		// by the secret-key rules.
		if(key instanceof SecretKey) {
			String format = ((SecretKey)key).getFormat();
			if(format == null)
				return true;
			else if(format.equalsIgnoreCase(encodedStrings[6]) ||
			   format.equalsIgnoreCase(encodedStrings[5]) ||
			   format.equalsIgnoreCase(encodedStrings[1]))
				return true;
			else if(format.equalsIgnoreCase(encodedStrings[3])) {
				if(key instanceof PKCS11SecretKey)
					return !((PKCS11SecretKey)key).getSensitive();
			} else
				return false;
		} else if(key instanceof PrivateKey) {
			String format = ((PrivateKey)key).getFormat();
			if(format == null)
				return true;
			else if(format.equalsIgnoreCase(encodedStrings[2]))
				return true;
			else if(format.equalsIgnoreCase(encodedStrings[3])) {
				if(key instanceof PKCS11PrivateKey)
					return !((PKCS11PrivateKey)key).getSensitive();
			} else
				return false;
		} else if(key instanceof PublicKey) {
			String format = ((PublicKey)key).getFormat();
			if(format == null)
				return true;
			else if(format.equalsIgnoreCase(encodedStrings[0]))
				return true;
			else if(format.equalsIgnoreCase(encodedStrings[3]))
				return true;
			else
				return false;
		}
		return false;
	}

	@Override
	public String toString() {
		// Appends two labelled lines with the provider and the algorithm after the superclass
		// text.
		return super.toString() + "\n" + encodedStrings[8] + this.provider + "\n" + encodedStrings[9] + this.algorithm;
	}

	/**
	 * Filled once by the static block. Each index is a fixed constant used by the methods above.
	 */
	private static final String[] encodedStrings;

	static {

		// Strings are kept XOR-masked with a five-value key.
		String[] x = { "", "", "", "", "", "", "", "", "", "", "", "" };
		String[] s = new String[12];

		for(int i = 0; i < s.length; i++) {
			char[] c2 = x[i].toCharArray();
			for(int i2 = 0; c2.length > i2; i2++)
				c2[i2] = (char)(c2[i2] ^ (i2 % 5 == 0 ? 83 : i2 % 5 == 1 ? 91 : i2 % 5 == 2 ? 44 : i2 % 5 == 3 ? 9 : 54));
			s[i] = new String(c2).intern();
		}
		encodedStrings = s;
	}
}
