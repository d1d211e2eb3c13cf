/*
 * Builds a complete byte image of a RACF key ring at construction time and then serves it as an
 * InputStream. The constructor queries the ring through loadEntries. getEntry turns each record
 * into a private key entry or a trusted certificate entry, and CertChainBuilder completes the key
 * entries' chains. Everything is serialized through a DataOutputStream into an in-memory buffer,
 * followed by a digest seeded from the password. The read methods then walk that buffer with one
 * position counter, and mark and reset do nothing useful. certFactory must be set before
 * loadEntries runs, since getEntry parses every certificate with it.
 */
package com.ibm.crypto.provider;

import com.ibm.misc.Debug;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.DigestOutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Output layout: magic int, version int and entry count int, then for each entry a tag int (1 for
 * a key, 2 for a trusted certificate), alias and owner as modified UTF-8, the creation time as a
 * long and the entry data, and finally the digest bytes when a password is present.
 */
public class RACFInputStream extends InputStream {

	/**
	 * Entries as returned by loadEntries, in the order they are written to the stream.
	 */
	Vector entries = null;
	/**
	 * Backing buffer the serialized ring is written into; its bytes are copied into encoded once
	 * writing finishes.
	 */
	ByteArrayOutputStream baos = null;
	/**
	 * Writer over baos; when a password is present it sits on a DigestOutputStream, so every byte
	 * written is also fed to the password digest.
	 */
	DataOutputStream dataOut = null;
	/**
	 * Finished stream image served by the read methods; it stays null if no keyring name was
	 * given, which makes the constructor throw.
	 */
	byte[] encoded = null;
	/**
	 * Index of the next byte of encoded to hand out; it only grows, since reset cannot move it
	 * back.
	 */
	int current = 0;
	RACF racf = null;
	/**
	 * Set in the constructor before loadEntries so that getEntry can parse each ring certificate.
	 */
	CertificateFactory certFactory = null;
	/**
	 * Written as the first int of the stream, followed by VERSION_2.
	 */
	private static final int JCERACFKS_MAGIC = 0xCECECACF;
	private static final int VERSION_2 = 0x02;

	/**
	 * All work happens here: the whole ring is read and serialized before the first read call, so
	 * any RACF, certificate or key failure surfaces as an IOException from this constructor.
	 */
	public RACFInputStream(String userid, String keyring, char[] keyPassword) throws IOException {
		if (debug != null) {
			Object[] args = {userid, keyring, keyPassword};
			debug.entry(16384L, className, strings[60], args);
		}
		char[] password = null;
		// A null password falls back to a fixed default from the string table; otherwise the
		// caller's array is cloned and the original is not touched.
		if (keyPassword == null) {
			password = strings[22].toCharArray();
		} else {
			password = keyPassword.clone();
		}

		String upperUserid = null;
		// The user ID is upper-cased before the lookup; a null userid is passed on as null.
		if (userid != null) {
			upperUserid = userid.toUpperCase();
		}
		// Without a keyring name nothing is built, encoded stays null and the check after this
		// block throws.
		if (keyring != null) {

			baos = new ByteArrayOutputStream();

			MessageDigest md = null;
			if (password != null)
				try {
					// The digest is primed with the password and a constant before any ring data
					// is written, so the trailing hash depends on both.
					md = createDigest(password);
				} catch (Exception e) {
					if (debug != null) {
						debug.exception(16384L, className, strings[60], e);
					}
					throw new IOException(e.getMessage(), e);
				}

			try {
				// The factory type and provider come from the string table; failing to obtain the
				// factory aborts construction.
				certFactory = CertificateFactory.getInstance(strings[57], strings[29]);
			} catch (Exception e) {
				if (debug != null) {
					debug.exception(16384L, className, strings[60], e);
				}
				throw new IOException(e.getMessage(), e);
			}

			//construct the dataOutputstream, to write data across to output stream
			if (password != null) {
				dataOut = new DataOutputStream(new DigestOutputStream(baos, md));
			} else {
				dataOut = new DataOutputStream(baos);
			}

			//create the RACF instance
			racf = new RACF();
			if (debug != null){
				racf.setDebug(true);
			}

			//load the entries
			entries = loadEntries(upperUserid, keyring, password);

			// The header comes first, in this order, so a reader can check the format and knows
			// how many entries follow.
			dataOut.writeInt(JCERACFKS_MAGIC);
			dataOut.writeInt(VERSION_2);
			dataOut.writeInt(entries.size());

			//write the keyring contents to dataoutputstream
			try {
				for (int i = 0; i < entries.size(); i++) {
					Object entry = entries.elementAt(i);

					if (entry instanceof HWKeyEntry) {
						HWKeyEntry hce = (HWKeyEntry) entry;

						String alias = hce.alias;
						String owner = hce.certOwner;

						// entry tag 1: private key entry
						dataOut.writeInt(1);
						dataOut.writeUTF(alias);
						dataOut.writeUTF(owner);

						// Only the creation time in milliseconds is stored; getEntry sets it to
						// the moment the ring was read.
						dataOut.writeLong(hce.date.getTime());

						// write the (encrypted) private key
						dataOut.writeInt(hce.encToken.length);
						dataOut.write(hce.encToken);

						// write the certificate chain
						int chainLen;
						// A missing chain is written as length 0, so the count field is always
						// present. Each certificate is then written as its type string, a byte
						// length and its encoded bytes, so a chain of 3 emits three such triples.
						if (hce.chain == null) {
							chainLen = 0;
						} else {
							chainLen = hce.chain.length;
						}
						dataOut.writeInt(chainLen);
						for (int i2 = 0; i2 < chainLen; i2++) {
							// This local encoded hides the field of the same name; the field is
							// only assigned after the loop.
							byte[] encoded = hce.chain[i2].getEncoded();
							dataOut.writeUTF(hce.chain[i2].getType());
							dataOut.writeInt(encoded.length);
							dataOut.write(encoded);
						}

					} else if (entry instanceof TrustedCertEntry) {
						TrustedCertEntry tce = (TrustedCertEntry) entry;
						String alias = tce.alias;
						String owner = tce.certOwner;
						// entry tag 2: trusted certificate entry
						dataOut.writeInt(2);
						dataOut.writeUTF(alias);
						dataOut.writeUTF(owner);
						dataOut.writeLong(tce.date.getTime());
						// A trusted entry holds exactly one certificate, so unlike tag 1 no count
						// precedes it.
						byte[] encoded = tce.cert.getEncoded();
						dataOut.writeUTF(tce.cert.getType());
						dataOut.writeInt(encoded.length);
						dataOut.write(encoded);
					}
				}

				// add the digest hash to the
				// end of the stream
				if (password != null) {
					// The digest covers the password bytes, the constant from createDigest and
					// every byte written above. It is appended raw with no length prefix, so a
					// reader takes it as the final digest-length bytes.
					byte digest[] = md.digest();
					dataOut.write(digest);
				}

				// Flushing before toByteArray makes sure nothing is still held in the wrapping
				// streams.
				dataOut.flush();

				encoded = baos.toByteArray();

			} catch (Exception e) {
				e.printStackTrace();
				if (debug != null) {
					debug.text(16384L, className, strings[60], strings[59] + e.toString() + strings[58]);
				}
				// Any failure while serializing is rethrown as an IOException that keeps the
				// cause.
				throw new IOException(e.toString(), e);
			}
		}

		// encoded can only be null here when keyring was null.
		if (encoded == null) {
			if (debug != null) {
				debug.text(16384L, className, strings[60], strings[56]);
			}
			throw new IOException(strings[56]);
		}

		if (debug != null) {
			debug.exit(16384L, className, strings[60]);
		}
	}

	public int read(byte[] b) throws IOException {
		if (debug != null) {
			Object[] args = {b};
			debug.entry(16384L, className, strings[1], args);
		}
		// Delegates to the three-argument read, using the whole array.
		return read(b, 0, b.length);
	}

	public int read(byte[] b, int off, int len) throws IOException {
		if (debug != null) {
			Object[] args = {b, new Integer(off), new Integer(len)};
			debug.entry(16384L, className, strings[1], args);
		}

		// A request longer than the array returns -1, the same value as end of stream.
		if (b.length < len)
			return -1;

		// At the end of the data a non-zero request returns -1, while len 0 falls through and
		// returns 0.
		if (len > 0 && encoded.length <= current)
			return -1;
		// Requests past the end are shortened: with 10 bytes encoded, current 8 and len 5, len
		// becomes 2 and two bytes are copied. current then reaches 10 and the next call returns
		// -1.
		if (len > encoded.length - current)
			len = encoded.length - current;

		System.arraycopy(encoded, current, b, off, len);
		current += len;

		if (debug != null) {
			debug.exit(16384L, className, strings[1], len);
		}
		return len;
	}

	public int read() throws IOException {
		if (debug != null) {
			debug.entry(16384L, className, strings[1]);
		}

		if (encoded.length <= current)
			return -1;

		// Masking maps the signed byte to 0..255, so a stored 0xFF returns 255 rather than -1,
		// which would be read as end of stream.
		int c = ((int) encoded[current]) & 0xff;
		current++;

		if (debug != null) {
			debug.exit(16384L, className, strings[1], c);
		}
		return c;
	}

	public int available() {
		// Counts the bytes of encoded not yet handed out.
		return encoded.length - current;
	}

	public boolean markSupported() {
		return false;
	}

	/**
	 * Does nothing; markSupported reports false.
	 */
	public synchronized void mark(int readlimit) {
	}

	public synchronized void reset() throws IOException {
		// Always fails, because the read position cannot be moved back.
		throw new IOException(strings[0]);
	}

	public void close() throws IOException {
		// Only baos is closed; reads keep working afterwards because they use the encoded copy.
		baos.close();
	}

	// reads the entries of a RACF key ring
	private Vector loadEntries(String userID, String racfRing, char[] password) throws IOException {

		Vector tmpEntries = new Vector();
		Vector intermediateEntries = null;
		ArrayList ringCerts = null;

		if (debug != null) {
			Object[] args = {userID, racfRing};
			debug.entry(16384L, className, strings[14], args);
		}

		// This RACF instance is separate from the racf field and is used only for the ring query.
		RACF racf = new RACF();

		int rc = 0;
		try {
			// The second argument is a fixed value from the string table; userid may be null here.
			rc = racf.getRecords(userID, strings[11], racfRing);
		} catch (Exception e) {
			if (debug != null) {
				debug.exception(16384L, className, strings[14], e);
			}
			throw new IOException(e.getMessage(), e);
		}

		// the ring contents are only processed when the
		// return code is 8 or less
		if (rc <= 0x08) {
			//get RACFHashTable from racf object
			Hashtable racfTable = racf.getRACFHashtable();

			// Records are keyed by alias. Hashtable enumeration order is not defined, so entries
			// reach the stream in whatever order the keys come out.
			Enumeration e = racfTable.keys();
			while (e.hasMoreElements()) {
				String tmpAlias = (String) e.nextElement();
				if (debug != null) {
					debug.text(16384L, className, strings[14], strings[19] + tmpAlias);
				}
				// getEntry returns null for aliases it skips, such as records without a
				// certificate or hardware-held key types, and those aliases are only logged. Any
				// other problem in a record throws and aborts the whole load.
				Object newEntry = getEntry(racfTable, tmpAlias, password);
				if (newEntry != null) {
					tmpEntries.addElement(newEntry);

				} else {

					if (debug != null) {
						debug.text(16384L, className, strings[14], strings[17] + tmpAlias + strings[12]);
					}
				}
			}
		}

		// When the return code is above 8, tmpEntries is empty, both passes below do nothing and
		// an empty vector is returned, giving an entry count of 0.
		try {
			//now we need to sort the racf objects in their chains, so lets go through the process of
			//creating the certsWithKeys
			intermediateEntries = new Vector();
			ringCerts = new ArrayList();
			HashSet trustStore = new HashSet();

			// The first pass collects candidate certificates for chain building: the leaf of every
			// key entry and every CA certificate.
			Enumeration e1 = tmpEntries.elements();
			while (e1.hasMoreElements()) {
				Object element = e1.nextElement();

				if (element instanceof HWKeyEntry) {
					if (debug != null) {
						debug.text(16384L, className, strings[14], strings[10] + ((HWKeyEntry) element).chain[0].getClass().getName());
						debug.text(16384L, className, strings[14], strings[13] + ((HWKeyEntry) element).alias);
					}
					// At this point each key entry's chain holds only its own certificate, as set
					// by getEntry.
					ringCerts.add(((HWKeyEntry) element).chain[0]);
				} else if (element instanceof TrustedCertEntry) {
					if (debug != null) {
						debug.text(16384L, className, strings[14], strings[10] + ((TrustedCertEntry) element).cert.getClass().getName());
						debug.text(16384L, className, strings[14], strings[13] + ((TrustedCertEntry) element).alias);
					}
					trustStore.add(new TrustAnchor(((TrustedCertEntry) element).cert, null));
					ringCerts.add(((TrustedCertEntry) element).cert);
				}
			}

			// The second pass builds the result. Key entries get their chain rebuilt, trusted
			// entries are added unchanged, and the relative order of tmpEntries is kept.
			Enumeration e = tmpEntries.elements();
			while (e.hasMoreElements()) {
				Object element = e.nextElement();
				X509Certificate cert = null;
				if (element instanceof HWKeyEntry) {
					if (debug != null) {
						debug.text(16384L, className, strings[14], strings[16] + ((HWKeyEntry) element).alias);
					}
						try {
							cert = ((HWKeyEntry) element).chain[0];
							CertChainBuilder certChain = new CertChainBuilder();
						// validatePath searches ringCerts for a path from the leaf; the result is
						// read back through getChain and getTrustAnchor.
						certChain.validatePath(cert, ringCerts);

						if (certChain != null) {
							if (element instanceof HWKeyEntry) {
								// The rebuilt chain is the builder's list followed by the trust
								// anchor in the last slot, so a list of 2 certificates yields an
								// array of 3 with the anchor at index 2.
								List xChain = certChain.getChain();
								Iterator iter2 = xChain.iterator();
								int k = 0;
								((HWKeyEntry) element).chain = new X509Certificate[xChain.size() + 1];
								while (iter2.hasNext()) {
									((HWKeyEntry) element).chain[k++] = (X509Certificate) iter2.next();
								}
									((HWKeyEntry) element).chain[k] = (X509Certificate) certChain.getTrustAnchor();
							}
							if (debug != null) {
								debug.text(16384L, className, strings[14], strings[9] + ((HWKeyEntry) element).alias);
							}
								intermediateEntries.addElement(element);
						} else {
								if (debug != null) {
									debug.text(16384L, className, strings[14], strings[9] + ((HWKeyEntry) element).alias);
								}
								intermediateEntries.addElement(element);
						}
					} catch (CertificateException e2) {
						if (debug != null) {
							debug.exception(16384L, className, strings[14], e2);
							debug.text(16384L, className, strings[14], strings[20] + e2.getMessage());
						}

							if (debug != null) {
								debug.text(16384L, className, strings[14], strings[9] + ((HWKeyEntry) element).alias);
							}
							// When no path can be built, the entry is still kept with the
							// single-certificate chain from getEntry.
							intermediateEntries.addElement(element);
					}

				} else if (element instanceof TrustedCertEntry) {
					if (debug != null) {
						debug.text(16384L, className, strings[14], strings[15] + ((TrustedCertEntry) element).alias);
					}
						intermediateEntries.addElement(element);
				}
			}

		} catch (InvalidAlgorithmParameterException e) {
			if (debug != null) {
				debug.exception(16384L, className, strings[14], e);
				debug.text(16384L, className, strings[14], strings[18]);
			}
			// A parameter problem from chain building is reported with a fixed message; any other
			// failure keeps its own message.
			throw new IOException(strings[18], e);
		} catch (Exception e) {
			if (debug != null) {
				debug.exception(16384L, className, strings[14], e);
				debug.text(16384L, className, strings[14], e.getMessage());
			}
			throw new IOException(e.getMessage(), e);
		}

		if (debug != null) {
			debug.exit(16384L, className, strings[14], intermediateEntries);
		}
		return intermediateEntries;

	}

	/**
	 * Formats bytes as a hex dump. A header gives the length, and rows of 16 bytes follow in hex
	 * with a space after each group of 4. Each row is followed by the same bytes decoded as text
	 * with the charset named in the string table.
	 */
	public String x2c(byte[] bytes) {
		StringBuffer buff = null;
		buff = new StringBuffer(bytes.length + 100);
		String master = strings[6];

		buff.append(strings[2] + bytes.length + strings[7] + strings[8]);

		for (int i = 0; i < bytes.length; i++) {
			// The mask gives the unsigned value, so byte -1 prints as ff.
			int byteVal = new Byte(bytes[i]).intValue() & 0xff;

			if (byteVal < 16) {
				buff.append("");
			}

			buff.append(Integer.toHexString(byteVal));

			try {

				if (i % 16 == 15) {
					//print text out
					buff.append(strings[3] + new String(bytes, i - 15, 16, strings[5]) + strings[8]);
				}

				else if (i + 1 == bytes.length) //left at 15 or less
				{
					// For the last, partial row, the tail of master pads the hex column so the
					// text lines up. With 19 bytes the last index 18 gives i % 16 = 2, so padding
					// starts at offset 2*2 + 2/4 = 4 and the text covers the 3 bytes from index
					// 16.
					buff.append(master.substring(((i % 16) * 2) + (i % 16) / 4));
					buff.append(new String(bytes, i - (i % 16), (i % 16) + 1, strings[5]) + strings[8]);
				}

				else if (i % 4 == 3) {
					buff.append(" ");
				}
			} catch (Exception e) {
				// A failure while decoding a row's text is logged, and the dump continues with the
				// next byte.
				if (debug != null) {
					debug.exception(16384L, className, strings[4], e);
				}
			}
		}

		return buff.toString();
	}

    // builds the key store entry for the RACF record stored under the alias
    public Object getEntry(Hashtable entryTable, String alias, char[] password) throws IOException {
        HWKeyEntry hw = null;
        TrustedCertEntry trusted = null;

        if (debug != null) {
            debug.entry(16384L, className, strings[27], entryTable, alias);
        }

        // The same default as in the constructor applies when no password is passed.
        if (password == null) {
            password = strings[22].toCharArray();
        }

        RACFObject record = null;
        record = (RACFObject) entryTable.get(alias);

        // A missing alias, or a record without a certificate just below, yields null, which
        // loadEntries treats as a skipped entry.
        if (record == null) {
            if (debug != null) {
                debug.text(16384L, className, strings[27], strings[26] + alias);
                debug.exit(16384L, className, strings[50], null);
            }
            return null;
        }

        if (record.getCert() == null) {
            if (debug != null) {
                debug.text(16384L, className, strings[27], strings[34] + alias);
                debug.exit(16384L, className, strings[45], null);
            }
            return null;
        }

        X509Certificate cert = null;

        try {
            // certFactory must already be set, as the constructor does before loadEntries; a
            // certificate that does not parse fails the whole load.
            cert = (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(record.getCert()));
        } catch (Exception e) {
            if (debug != null) {
                debug.text(16384L, className, strings[27], strings[43] + e.toString() + strings[35]);
                debug.exception(16384L, className, strings[27], e);
            }
            throw new IOException(e.getMessage(), e);
        }

        if (debug != null) {
            debug.text(16384L, className, strings[27], strings[17] + alias + strings[23]);
            debug.text(16384L, className, strings[27], strings[17] + alias + strings[49] + record.getUsage());
        }

        // Usage decides the entry kind: CA certificates become trusted entries, personal
        // certificates become key entries, and any other usage throws.
        if (record.getUsage() == RACF.RACF_CERTAUTH) {
            if (debug != null) {
                debug.text(16384L, className, strings[27], strings[17] + alias + strings[40]);
            }
            trusted = new TrustedCertEntry();

            trusted.alias = new String(alias);
            trusted.certOwner = record.getCertOwner();
            // The date is the time of reading, not a value taken from the record.
            trusted.date = new Date();
            trusted.cert = cert;

            if (debug != null) {
                debug.exit(16384L, className, strings[37], trusted);
            }
            return trusted;
        }

        else if (record.getUsage() == RACF.RACF_PERSONAL) {

            // A personal certificate without a private key is rejected, so every personal record
            // must carry a key.
            if (record.getKeyLength() == 0) {
                if (debug != null) {
                    debug.text(16384L, className, strings[27], strings[21] + alias + strings[52]);
                }
                throw new IOException(strings[21] + alias + strings[52]);
            }

            if (debug != null) {
                debug.text(16384L, className, strings[27], strings[17] + alias + strings[46]);
            }

            // For these key types hw stays null, so the method returns null and the alias is
            // dropped instead of failing the load.
            if (record.getKeyType() == RACF.RACF_ICSF_KEY || record.getKeyType() == RACF.RACF_PCICC_KEY || record.getKeyType() == RACF.RACF_PKDS_ECC_KEY) {
                // no entry is created for these key types
                if (debug != null) {
                    debug.text(16384L, className, strings[27], strings[17] + alias + strings[33] + record.getKeyType() + strings[36]);
                    debug.text(16384L, className, strings[27], strings[51] + alias);
                }
            } else if (record.getKeyType() == RACF.RACF_SOFTWARE_KEY) {
                if (debug != null) {
                    debug.text(16384L, className, strings[27], strings[17] + alias + strings[30]);
                }
                // The record's PKCS#8 bytes are parsed with the key factory for this key type. The
                // private key is kept only in the form wrapped by KeyProtector2 under the
                // password. The chain starts with just the record's certificate and is completed
                // later by loadEntries.
                try {
                    // Create a new private key entry and
                    // set the alias, date, and chain fields.
                    hw = new HWKeyEntry();
                    hw.date = new Date();
                    hw.alias = new String(alias);
                    hw.certOwner = record.getCertOwner();
                    hw.chain = new X509Certificate[1];
                    hw.chain[0] = cert;
                    hw.keyType = record.getKeyType();

                    //record.getKey() returns the private key
                    //stored in pkcs8 format

                    KeyProtector2 keyProtector = new KeyProtector2(password);
                    PKCS8EncodedKeySpec keyPKCS8 = new PKCS8EncodedKeySpec(record.getKey());

                    KeyFactory kf = KeyFactory.getInstance(strings[42], strings[29]);
                    PrivateKey privateKey = kf.generatePrivate(keyPKCS8);

                    hw.encToken = keyProtector.wrapPrivateKeyMd5(privateKey);

                } catch (Exception e) {
                    if (debug != null) {
                        debug.text(16384L, className, strings[27], strings[43] + e.toString() + strings[35]);
                        debug.exception(16384L, className, strings[27], e);
                    }
                    throw new IOException(e.getMessage(), e);
                }


            } else if (record.getKeyType() == RACF.RACF_SOFTWARE_ECC_KEY)
            {
                if (debug != null) {
                    debug.text(16384L, className, strings[27], strings[17] + alias + strings[24]);
                }
                try {
                    hw = new HWKeyEntry();
                    hw.date = new Date();
                    hw.alias = new String(alias);
                    hw.certOwner = record.getCertOwner();
                    hw.chain = new X509Certificate[1];
                    hw.chain[0] = cert;
                    hw.keyType = record.getKeyType();

                    //record.getKey() returns the private key
                    //stored in pkcs8 format
                    KeyProtector2 keyProtector = new KeyProtector2(password);
                    PKCS8EncodedKeySpec keyPKCS8 = new PKCS8EncodedKeySpec(record.getKey());

                    // Same steps as the software key branch, but with the key factory algorithm
                    // chosen for this key type.
                    KeyFactory kf = KeyFactory.getInstance(strings[41], strings[29]);
                    PrivateKey privateKey = kf.generatePrivate(keyPKCS8);

                    hw.encToken = keyProtector.wrapPrivateKeyMd5(privateKey);

                } catch (Exception e) {
                    IOException ioex = new IOException(e.getMessage(), e);

                    if (debug != null) {
                        debug.text(16384L, className, strings[27], strings[43] + e.toString() + strings[44]);
                        debug.exception(16384L, className, strings[27], e);
                        debug.exception(16384L, className, strings[27], ioex);
                        debug.exit(16384L, className, strings[27]);
                    }
                    throw ioex;
                }


            } else if (record.getKeyType() == RACF.RACF_DSA_KEY || record.getKeyType() == RACF.RACF_DH_KEY) {
                // DSA and DH key types fail the whole load with an IOException.
                IOException ioex = new IOException(strings[21] + alias + strings[39] + strings[31]);

                if (debug != null) {
                    debug.exception(16384L, className, strings[27], ioex);
                    debug.exit(16384L, className, strings[27]);
                }
                throw ioex;
            } else if (record.getKeyType() == RACF.RACF_TKDS_DSA_KEY || record.getKeyType() == RACF.RACF_TKDS_RSA_KEY || record.getKeyType() == RACF.RACF_TKDS_ECC_KEY) {
                // TKDS key types also throw, unlike the ICSF, PCICC and PKDS ECC types above,
                // which are only skipped.
                IOException ioex = new IOException(strings[21] + alias + strings[38] + strings[48]);

                if (debug != null) {
                    debug.exception(16384L, className, strings[27], ioex);
                    debug.exit(16384L, className, strings[27]);
                }
                throw ioex;
            } else {
                if (debug != null) {
                    debug.text(16384L, className, strings[27], strings[21] + alias + strings[25]);
                }
                // Any key type not matched above fails too.
                throw new IOException(strings[21] + alias + strings[32]);
            }

        } else {
            if (debug != null) {
                debug.text(16384L, className, strings[27], strings[47] + alias + strings[28]);
            }
            // Usages other than certificate authority and personal fail the load.
            throw new IOException(strings[47] + alias + strings[28]);
        }

        if (debug != null) {
            debug.exit(16384L, className, strings[27], hw);
        }
        // Holds the new key entry, or null for the skipped key types.
        return hw;
    }

	/**
	 * Creates the digest that the constructor places under dataOut.
	 */
	private MessageDigest createDigest(char[] password) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		MessageDigest md = null;
		try {
			// Tries the preferred provider first and falls back to any provider that offers the
			// algorithm.
			md = MessageDigest.getInstance(strings[53], strings[29]);
		} catch (NoSuchProviderException nspe) {
			md = MessageDigest.getInstance(strings[53]);
		}

		// Each char becomes two bytes, high byte first, so the password "ab" (0x0061, 0x0062)
		// gives 00 61 00 62.
		byte[] passwdBytes = new byte[(password.length * 2)];
		int k = 0;
		for (int i = 0; i < password.length; i++) {
			passwdBytes[k++] = (byte) (password[i] >> 8);
			passwdBytes[k++] = (byte) password[i];
		}

		md.update(passwdBytes);
		// The byte copy of the password is zeroed once it has been hashed.
		for (int i = 0; i < passwdBytes.length; i++)
			// clear out password
			passwdBytes[i] = 0;

		// A fixed string, encoded with the charset from the table, follows the password in the
		// digest input.
		md.update(strings[55].getBytes(strings[54]));

		return md;
	}

    /**
     * Null when debugging is off; log calls check it for null first.
     */
    private static Debug debug = null;
    private static String className = null;
    /**
     * Decoded messages and the names used for logging and for algorithm, provider and charset
     * lookups; each index is fixed by the code that uses it.
     */
    private static final String[] strings;

    // decodes the string table, then the debug component name and the class name
    static{
        // The table has 61 slots, covering indexes 0 to 60, the highest used in the class.
        String[] strArr = new String[61];
        for (int workIndex = 0; workIndex < strArr.length; workIndex++) {
            strArr[workIndex] = xorString(xorChars(""));
        }
        strings = strArr;
        debug = Debug.getInstance(xorString(xorChars("")));
        className = xorString(xorChars(""));
    }
    private static char[] xorChars(String s){
          char[] indivChars = s.toCharArray();
          // Inputs shorter than two chars have their first char XORed with 0x33 before the main
          // decode.
          if(indivChars.length < 2) {
            indivChars[0] ^= 0x33;
          }
          return indivChars;
    }
    private static String xorString(char[] array){
          // Each char is XORed with a key chosen by its position modulo 5, cycling through 0x30,
          // 0x78, 0x19, 0x0E and 0x33; for example, index 7 uses 0x19.
          int key = array.length;
          for(int i  = 0; i < key; ++i){
          char keyI = array[i];
          int xORit;
          switch (i%5){
            case 0 : xORit = 0x30; break;
            case 1: xORit = 0x78; break;
            case 2: xORit = 0x19; break;
            case 3: xORit = 0x0E; break;
            default: xORit = 0x33;
          }
          array[i] =(char) (keyI^xORit);
          }
          // The result is interned, so equal decoded strings share one instance.
          String encStr = new String(array).intern();
          return encStr;
        }

    /** A key ring's private key entry: the key, encrypted as an EncryptedPrivateKeyInfo, and its chain. */
    static final class HWKeyEntry {
        String alias;
        String certOwner;
        Date date;
        /**
         * The wrapped private key from KeyProtector2, written verbatim as tag 1 data.
         */
        byte[] encToken;
        /**
         * Starts as the single leaf certificate and is replaced in loadEntries by the built path
         * plus the trust anchor.
         */
        X509Certificate[] chain;
        /**
         * The record's key type; it is kept on the entry but not written to the stream.
         */
        int keyType;
    }

    /** A key ring's certificate-authority certificate. */
    static final class TrustedCertEntry {
        String alias;
        String certOwner;
        Date date;
        X509Certificate cert;
    }
}
