/*
 * Checks that the jar at a code base URL, and every jar reached through manifest Class-Path
 * entries, is signed by one given certificate. verify starts the walk at the code base; verifyUrl
 * hands each URL to loadAndCheckJar, which opens and checks that jar and returns its Class-Path
 * value. verifyClassPath then resolves each listed entry against the jar URL and recurses, with a
 * shared Vector of visited URL strings that stops cycles. Only the code base jar is kept open for
 * getJarFile, and finalize closes it unless it was handed out.
 */
package com.ibm.crypto.provider;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.NoSuchProviderException;
import java.security.PrivilegedActionException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Set;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarException;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

class JarVerifier {
	private URL codeBase;
	private Vector visited = null;
	private JarFile jarFile;
	private boolean jarFileReturned;
	private static boolean debug = false;
	private static final String[] strings;
	static {
		// decodes the XOR-masked string table
		String[] strArray = new String[15];
		for (int index = 0; index < strArray.length; index++) {
			char[] cArray = "".toCharArray();
			for (int pos = 0; pos < cArray.length; pos++) {
				int mask;
				switch (pos % 5) {
					case 0: {
						mask = 100;
						break;
					}
					case 1: {
						mask = 110;
						break;
					}
					case 2: {
						mask = 72;
						break;
					}
					case 3: {
						mask = 114;
						break;
					}
					default: {
						mask = 3;
					}
				}
				cArray[pos] = (char)(cArray[pos] ^ mask);
			}
			strArray[index] = new String(cArray).intern();
		}
		strings = strArray;
		debug = false;
	}

	/**
	 * Converts provider and certificate failures into a JarException that names the code base, and
	 * clears visited in finally so every call starts fresh.
	 */
	public void verify(X509Certificate certificate) throws JarException,
			IOException {
		visited = new Vector(2);
		try {
			verifyUrl(codeBase, null, certificate);
		} catch (NoSuchProviderException e) {
			throw new JarException(strings[0]
					+ codeBase.toString());
		} catch (CertificateException e) {
			throw new JarException(strings[0]
					+ codeBase.toString());
		} finally {
			visited = null;
		}

	}

	/**
	 * Marks the jar as handed to the caller, so finalize leaves closing it to the caller.
	 */
	public JarFile getJarFile() {
		jarFileReturned = true;
		return jarFile;
	}

	/**
	 * The top call passes null, so the code base URL is added to a new visited list only once a
	 * Class-Path value shows that recursion is needed.
	 */
	private void verifyUrl(URL url, Vector visitedUrls,
			X509Certificate certificate) throws NoSuchProviderException,
			CertificateException, IOException {
		String urlString = url.toString();
		if (visitedUrls != null && visitedUrls.contains(urlString)) {
			return;
		}
		String classPath = loadAndCheckJar(url, certificate);
		if (visitedUrls != null) {
			visitedUrls.addElement(urlString);
		}
		if (classPath != null) {
			if (visitedUrls == null) {
				visitedUrls = new Vector();
				visitedUrls.addElement(urlString);
			}
			verifyClassPath(url, classPath, visitedUrls, certificate);
		}
	}

	/**
	 * Each entry is resolved relative to the jar that listed it, so a relative name finds a
	 * sibling jar in the same directory.
	 */
	private void verifyClassPath(URL url, String classPath, Vector visitedUrls,
			X509Certificate certificate) throws NoSuchProviderException,
			CertificateException, IOException {
		String[] classPathEntries = parseClassPath(classPath);
		try {
			int index = 0;
			while (index < classPathEntries.length) {
				URL entryUrl = new URL(url, classPathEntries[index]);
				verifyUrl(entryUrl, visitedUrls, certificate);
				++index;
			}
		} catch (MalformedURLException e) {
			throw new MalformedURLException(
					strings[9] + url.toString() + strings[10]);
		}
	}

	private String loadAndCheckJar(URL url, X509Certificate certificate)
			throws NoSuchProviderException, CertificateException, IOException {
		// A URL whose protocol already equals strings[1] is used as it is; any other URL is
		// wrapped in strings[2] and strings[7] before the jar is opened.
		URL jarUrl = url.getProtocol().equalsIgnoreCase(strings[1]) ? url : new URL(
				strings[2] + url.toString() + strings[7]);
		JarFile jarFile = null;
		boolean keepOpen = true;
		try {
			try {
				jarFile = AccessController
						.doPrivileged(new OpenJarAction(this, jarUrl));
			} catch (PrivilegedActionException privilegedActionException) {
				throw new SecurityException(
						strings[0] + jarUrl.toString());
			}

			// read every entry fully so that its signatures get checked
			byte[] buffer = new byte[8192];
			Vector<JarEntry> entriesVec = new Vector<JarEntry>();
			Enumeration entriesToRead = jarFile.entries();
			while (entriesToRead.hasMoreElements()) {
				JarEntry jarEntry = (JarEntry) entriesToRead.nextElement();
				entriesVec.addElement(jarEntry);
				InputStream is = jarFile.getInputStream(jarEntry);
				while (is.read(buffer, 0, buffer.length) != -1)
					;
				is.close();
			}
			// only the code base jar stays open for getJarFile()
			if (codeBase.equals(url)) {
				this.jarFile = jarFile;
			} else {
				keepOpen = false;
			}
			Manifest manifest = jarFile.getManifest();
			if (manifest == null) {
				throw new JarException(url.toString()
						+ strings[4]);
			}

			Enumeration<JarEntry> entriesToCheck = jarFile.entries();
			// A directory is skipped. An unsigned entry is allowed only when its name starts with
			// strings[8]. A signed entry passes when any chain in its certificates begins with the
			// given certificate.
			entryLoop: while (entriesToCheck.hasMoreElements()) {
				JarEntry entry = entriesToCheck.nextElement();
				if (entry.isDirectory()) {
					continue;
				}
				Certificate[] certificates = entry.getCertificates();
				if (certificates == null || certificates.length == 0) {
					if (!entry.getName().startsWith(strings[8])) {
						throw new JarException(url
								.toString()
								+ strings[5] + entry.getName());
					}
				} else {
					boolean found = false;
					int offset = 0;
					X509Certificate[] chain;
					while ((chain = extractChain(certificates,
							offset)) != null) {
						if (certificate.equals(chain[0])) {
							found = true;
							continue entryLoop;
						}
						offset += chain.length;
					}
					if (!found) {
						throw new JarException(url
								.toString()
								+ strings[3] + strings[6]);
					}
				}
			}
			return manifest.getMainAttributes().getValue(
					Attributes.Name.CLASS_PATH);
		} finally {
			// keepOpen is cleared only for jars other than the code base, and those are closed
			// here even when a check throws.
			if (jarFile != null && !keepOpen) {
				jarFile.close();
			}
		}
	}

	/**
	 * Splits on single spaces after trimming, and requires every entry to end with strings[12].
	 * For example, "a b" yields entries "a" and "b", and a lone "a" yields one entry.
	 */
	private String[] parseClassPath(String classPath) throws JarException {
		String remaining = classPath.trim();
		int spaceIndex = remaining.indexOf(32);
		Vector<String> vector = new Vector<String>();
		boolean last = false;
		while (true) {
			String entry;
			if (spaceIndex > 0) {
				entry = remaining.substring(0, spaceIndex);
				remaining = remaining.substring(spaceIndex + 1);
				remaining = remaining.trim();
				spaceIndex = remaining.indexOf(32);
			} else {
				entry = remaining;
				last = true;
			}
			if (!entry.endsWith(strings[12])) {
				throw new JarException(strings[11]);
			}
			vector.addElement(entry);
			if (last) {
				break;
			}
		}
		String[] entries = new String[vector.size()];
		vector.copyInto(entries);
		return entries;
	}

	/**
	 * Checks each certificate's critical extensions, then checks that every certificate is signed
	 * by the key of the next one. The last certificate passes if a trusted certificate with the
	 * same subject equals it, or if a trusted certificate whose subject is its issuer verifies its
	 * signature.
	 */
	private boolean validateChain(X509Certificate[] chain,
			X509Certificate[] trusted) {
		int n;
		for (n = 0; n < chain.length; ++n) {
			X509Certificate current = chain[n];
			try {
				checkCriticalExtensions(current, n);
				continue;
			} catch (Exception exception) {
				if (debug) {
					exception.printStackTrace();
				}
				return false;
			}
		}
		n = 0;
		while (n < chain.length - 1) {
			PublicKey publicKey = chain[n + 1].getPublicKey();
			X509Certificate current = chain[n];
			try {
				current.verify(publicKey);
			} catch (Exception exception) {
				return false;
			}
			++n;
		}
		X509Certificate root = chain[chain.length - 1];
		for (int i = 0; i < trusted.length; ++i) {
			if (!trusted[i].getSubjectDN().equals(root.getSubjectDN())
					|| !trusted[i].equals(root))
				continue;
			return true;
		}
		for (int i = 0; i < trusted.length; ++i) {
			if (!trusted[i].getSubjectDN().equals(root.getIssuerDN()))
				continue;
			try {
				root.verify(trusted[i].getPublicKey());
				return true;
			} catch (Exception exception) {
				continue;
			}
		}
		return false;
	}

	private void checkCriticalExtensions(X509Certificate certificate, int index)
			throws Exception {
		Set criticalOids = certificate.getCriticalExtensionOIDs();
		if (criticalOids == null || criticalOids.size() == 0) {
			return;
		}
		checkPathLength(certificate, criticalOids, index);
	}

	/**
	 * getBasicConstraints is negative for a non-CA certificate, which passes. A certificate at
	 * index n passes if n - 1 is at most its path length; for example, index 3 with path length 1
	 * gives 2 > 1 and throws.
	 */
	private void checkPathLength(X509Certificate certificate, Set criticalOids,
			int index) throws Exception {
		if (criticalOids == null || criticalOids.isEmpty()) {
			return;
		}
		if (!criticalOids.contains(new String(strings[13]))) {
			return;
		}
		int pathLength = certificate.getBasicConstraints();
		if (pathLength < 0) {
			return;
		}
		if (index <= 0) {
			return;
		}
		if (index - 1 <= pathLength) {
			return;
		}
		throw new Exception(strings[14]);
	}

	// Returns the issuer-linked chain beginning at start, or null when none is left.
	private X509Certificate[] extractChain(Certificate[] certificates,
			int start) {
		int end;
		if (start > certificates.length - 1) {
			return null;
		}
		for (end = start; end < certificates.length - 1
				&& ((X509Certificate) certificates[end + 1]).getSubjectDN()
						.equals(
								((X509Certificate) certificates[end])
										.getIssuerDN()); ++end) {
		}
		int length = end - start + 1;
		X509Certificate[] chain = new X509Certificate[length];
		int i = 0;
		while (i < length) {
			chain[i] = (X509Certificate) certificates[start
					+ i];
			++i;
		}
		return chain;
	}

	@Override
	protected void finalize() throws Throwable {
		if (!jarFileReturned) {
			jarFile.close();
		}
	}

	JarVerifier(URL codeBase) {
		this.codeBase = codeBase;
		jarFileReturned = false;
	}
}
