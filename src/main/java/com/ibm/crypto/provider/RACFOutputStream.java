/*
 * Collects a serialized keystore image in memory and, on flush, turns it into binary records that
 * it hands to RACF.putRecords together with the stream's user id and alias. The constructor
 * validates and encodes the user id and alias and keeps a private copy of the password. The write
 * methods only append to the shared buffer while the stream is open. flush reads the buffer back
 * through a class-restricted ObjectInputStream: a header, counts and entry objects, then a digest
 * keyed by the password. It converts each entry into a record, checks the digest, and then calls
 * RACF with all records. After close, every write and flush fails with an IOException.
 */
package com.ibm.crypto.provider;

import com.ibm.misc.Debug;
import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.DigestInputStream;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.Date;
import java.util.Vector;

/**
 * An OutputStream that stores nothing itself: bytes sit in a buffer until flush converts them.
 * Call the constructor, then any number of writes, then flush. Call close last.
 */
public class RACFOutputStream
    extends OutputStream
{

    /**
     * Charset name used to encode the user id, the alias and any certificate owner names. It is
     * set once in the static initializer.
     */
    private static String encoding;
    /**
     * Accumulates every byte written since construction or since the last successful flush, which
     * resets it.
     */
    ByteArrayOutputStream buffer;
    /**
     * Becomes true only at the end of a successful constructor and false on close. The write
     * methods and flush check it first.
     */
    private boolean open;
    private String userId;
    private String alias;
    private byte userIdBytes[];
    private byte aliasBytes[];
    /**
     * Private copy of the caller's password, or a built-in default when none was given, so it is
     * never null after construction. It keys both the integrity digest and the private-key
     * decryption.
     */
    private char password[];
    private static final int magic = -825308465;
    private static final int version = 1;
    private static final int recordVersion = 1;
    /**
     * Upper limits checked by the constructor: the alias length is limited to 1 through 237
     * characters, and the user id to at most 8 characters after upper-casing.
     */
    private static final int maxAliasLength = 237;
    private static final int maxUserIdLength = 8;
    private static final String signature;
    private static String debugTag;
    private static Debug debug;
    private static String sourceClass;
    /**
     * Message and name table built in the static initializer. Indexes into it select trace method
     * names, exception texts and algorithm names.
     */
    private static final String strings[];

    /**
     * Each argument is checked before anything is stored. A null alias, an empty alias or one
     * longer than the alias limit throws IllegalArgumentException, and so does a user id that is
     * longer than 8 after upper-casing. A failed constructor leaves open false.
     */
    public RACFOutputStream(String userId, String alias, char password[])
        throws IOException
    {
        buffer = null;
        open = false;
        this.userId = null;
        this.alias = null;
        userIdBytes = null;
        aliasBytes = null;
        this.password = null;
        if(debug != null)
        {
            // the password itself is never traced
            Object args[] = {
                userId, alias, password == null ? null : "***"
            };
            debug.entry(16384L, sourceClass, strings[11], args);
        }
        if(alias == null)
        {
            IllegalArgumentException illegalargumentexception = new IllegalArgumentException(strings[6]);
            if(debug != null)
            {
                debug.exception(16384L, sourceClass, strings[11], illegalargumentexception);
                debug.exit(16384L, sourceClass, strings[11]);
            }
            throw illegalargumentexception;
        }
        if(alias.length() < 1)
        {
            IllegalArgumentException illegalargumentexception = new IllegalArgumentException(strings[9]);
            if(debug != null)
            {
                debug.exception(16384L, sourceClass, strings[11], illegalargumentexception);
                debug.exit(16384L, sourceClass, strings[11]);
            }
            throw illegalargumentexception;
        }
        if(alias.length() > maxAliasLength)
        {
            IllegalArgumentException illegalargumentexception = new IllegalArgumentException(strings[5]);
            if(debug != null)
            {
                debug.exception(16384L, sourceClass, strings[11], illegalargumentexception);
                debug.exit(16384L, sourceClass, strings[11]);
            }
            throw illegalargumentexception;
        }
        // The alias is copied only after all three alias checks pass.
        this.alias = new String(alias);
        // Cloning lets the caller wipe its own array after construction without affecting this
        // stream.
        if(password == null)
            this.password = strings[8].toCharArray();
        else
            this.password = password.clone();
        // A null user id becomes the empty string. Others are upper-cased first, so "abc" is
        // stored and measured as "ABC".
        if(userId == null)
            this.userId = new String("");
        else
            this.userId = new String(userId.toUpperCase());
        if(this.userId.length() > maxUserIdLength)
        {
            IllegalArgumentException illegalargumentexception = new IllegalArgumentException(strings[7]);
            if(debug != null)
            {
                debug.exception(16384L, sourceClass, strings[11], illegalargumentexception);
                debug.exit(16384L, sourceClass, strings[11]);
            }
            throw illegalargumentexception;
        }
        // Both values are encoded once here and reused by writeRecords. An unknown charset becomes
        // an IOException that keeps the original exception as its cause.
        try
        {
            userIdBytes = this.userId.getBytes(encoding);
            aliasBytes = this.alias.getBytes(encoding);
        }
        catch(UnsupportedEncodingException unsupportedencodingexception)
        {
            IOException ioexception = new IOException(strings[10] + unsupportedencodingexception.getMessage(), unsupportedencodingexception);
            if(debug != null)
            {
                debug.exception(16384L, sourceClass, strings[11], unsupportedencodingexception);
                debug.exception(16384L, sourceClass, strings[11], ioexception);
                debug.exit(16384L, sourceClass, strings[11]);
            }
            throw ioexception;
        }
        // The buffer is created, and the stream opened, only once every check and the encoding
        // have succeeded.
        buffer = new ByteArrayOutputStream();
        open = true;
        if(debug != null)
            debug.exit(16384L, sourceClass, strings[11]);
    }

    /**
     * Appends one byte to the buffer. Nothing is processed until flush.
     */
    public void write(int i)
        throws IOException
    {
        if(debug != null)
        {
            Object args[] = {
                i
            };
            debug.entry(16384L, sourceClass, strings[0], args);
        }
        if(!open)
        {
            IOException ioexception = new IOException(strings[1]);
            if(debug != null)
            {
                debug.exception(16384L, sourceClass, strings[0], ioexception);
                debug.exit(16384L, sourceClass, strings[0]);
            }
            throw ioexception;
        } else
        {
            buffer.write(i);
            if(debug != null)
                debug.exit(16384L, sourceClass, strings[0]);
            return;
        }
    }

    /**
     * Appends the whole array. A null array reaches buffer.write unchanged, and only the trace
     * treats it as empty.
     */
    public void write(byte data[])
        throws IOException
    {
        if(debug != null)
        {
            HexDumpEncoder encoder = new HexDumpEncoder();
            String dump;
            if(null == data)
                dump = "";
            else
                dump = encoder.encodeBuffer(data);
            Object args[] = {
                dump
            };
            debug.entry(16384L, sourceClass, strings[0], args);
        }
        if(!open)
        {
            IOException ioexception = new IOException(strings[1]);
            if(debug != null)
            {
                debug.exception(16384L, sourceClass, strings[0], ioexception);
                debug.exit(16384L, sourceClass, strings[0]);
            }
            throw ioexception;
        }
        buffer.write(data);
        if(debug != null)
            debug.exit(16384L, sourceClass, strings[0]);
    }

    /**
     * Appends data[offset .. offset+length-1]. The trace dumps the entire array, not just that
     * slice.
     */
    public void write(byte data[], int offset, int length)
        throws IOException
    {
        if(debug != null)
        {
            HexDumpEncoder encoder = new HexDumpEncoder();
            String dump;
            if(null == data)
                dump = "";
            else
                dump = encoder.encodeBuffer(data);
            Object args[] = {
                dump, offset, length
            };
            debug.entry(16384L, sourceClass, strings[0], args);
        }
        if(!open)
        {
            IOException ioexception = new IOException(strings[1]);
            if(debug != null)
            {
                debug.exception(16384L, sourceClass, strings[0], ioexception);
                debug.exit(16384L, sourceClass, strings[0]);
            }
            throw ioexception;
        } else
        {
            buffer.write(data, offset, length);
            if(debug != null)
                debug.exit(16384L, sourceClass, strings[0]);
            return;
        }
    }

    /**
     * Can be called more than once: a second call finds open false and does nothing. Closing a
     * ByteArrayOutputStream keeps its bytes, but later writes and flushes are refused by the open
     * check.
     */
    public void close()
        throws IOException
    {
        if(debug != null)
            debug.entry(16384L, sourceClass, strings[4]);
        if(open)
        {
            open = false;
            if(buffer != null)
                buffer.close();
        }
        if(debug != null)
            debug.exit(16384L, sourceClass, strings[4]);
    }

    /**
     * Expected layout of the buffered bytes: a header String, then magic, version, entry count and
     * certificate count as ints. Then come entryCount + certCount objects, followed by the stored
     * digest. Any read or format failure becomes an IOException, and the buffer is then not reset.
     */
    public void flush()
        throws IOException
    {
        if(debug != null)
            debug.entry(16384L, sourceClass, strings[28]);
        if(!open)
        {
            IOException ioexception = new IOException(strings[1]);
            if(debug != null)
            {
                debug.exception(16384L, sourceClass, strings[28], ioexception);
                debug.exit(16384L, sourceClass, strings[28]);
            }
            throw ioexception;
        }
        if(buffer == null)
        {
            IOException ioexception = new IOException(strings[34]);
            if(debug != null)
            {
                debug.exception(16384L, sourceClass, strings[28], ioexception);
                debug.exit(16384L, sourceClass, strings[28]);
            }
            throw ioexception;
        }
        // An empty buffer is not an error: flush traces the case and returns without calling RACF.
        if(buffer.size() == 0)
        {
            if(debug != null)
            {
                debug.text(16384L, sourceClass, strings[28], strings[30]);
                debug.exit(16384L, sourceClass, strings[28]);
            }
            return;
        }
        // The buffered bytes are copied into a new input, so the buffer can be reset later without
        // disturbing this read.
        java.io.InputStream bufferIn = new ByteArrayInputStream(buffer.toByteArray());
        MessageDigest md = null;
        try
        {
            // The digest is seeded with the password before any bytes are read. Every byte the
            // ObjectInputStream consumes through the DigestInputStream then extends it.
            md = createDigest(password);
        }
        catch(NoSuchAlgorithmException nosuchalgorithmexception)
        {
            IOException ioexception = new IOException(strings[27] + nosuchalgorithmexception.getMessage(), nosuchalgorithmexception);
            if(debug != null)
            {
                debug.exception(16384L, sourceClass, strings[28], nosuchalgorithmexception);
                debug.exception(16384L, sourceClass, strings[28], ioexception);
                debug.exit(16384L, sourceClass, strings[28]);
            }
            throw ioexception;
        }
        ObjectInputStream in = null;
        try
        {
            in = new ObjectInputStream(new DigestInputStream(bufferIn, md)) {
                protected Class resolveClass(ObjectStreamClass desc)
                    throws IOException, ClassNotFoundException
                {
                    Class cls = super.resolveClass(desc);
                    if(!isEntryClass(cls))
                        throw new InvalidClassException(desc.getName());
                    return cls;
                }
            };
        }
        catch(Exception exception)
        {
            IOException ioexception = new IOException(strings[31] + exception.getMessage(), exception);
            if(debug != null)
            {
                debug.exception(16384L, sourceClass, strings[28], exception);
                debug.exception(16384L, sourceClass, strings[28], ioexception);
                debug.exit(16384L, sourceClass, strings[28]);
            }
            throw ioexception;
        }
        // totalCount is the number of entry objects that follow the header, for example entryCount
        // 2 plus certCount 3 gives 5.
        int magicValue = 0;
        int versionValue = 0;
        int entryCount = 0;
        int certCount = 0;
        int chainCount = 0;
        int totalCount = 0;
        String header = null;
        try
        {
            header = (String)in.readObject();
            magicValue = in.readInt();
            versionValue = in.readInt();
            entryCount = in.readInt();
            certCount = in.readInt();
            totalCount = entryCount + certCount;
        }
        catch(Exception exception)
        {
            IOException ioexception = new IOException(strings[33] + exception.getMessage(), exception);
            if(debug != null)
            {
                debug.exception(16384L, sourceClass, strings[28], exception);
                debug.exception(16384L, sourceClass, strings[28], ioexception);
                debug.exit(16384L, sourceClass, strings[28]);
            }
            throw ioexception;
        }
        // The header string, the magic value and the version must all match the class constants
        // before any entry is read.
        if(magicValue != magic || versionValue != version || !header.equals(signature))
        {
            IOException ioexception = new IOException(strings[32]);
            if(debug != null)
            {
                debug.exception(16384L, sourceClass, strings[28], ioexception);
                debug.exit(16384L, sourceClass, strings[28]);
            }
            throw ioexception;
        }
        // Records accumulate in this separate stream and reach RACF only after the digest check
        // passes.
        ByteArrayOutputStream records = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(records);
        Vector writtenCerts = new Vector();
        Vector chainCerts = new Vector();
        // Objects are split by position. With entryCount 2 and certCount 3, indices 0 and 1 go to
        // writeEntry as owner records, and indices 2 to 4 go to writeCertEntry as certificate
        // records.
        for(int index = 0; index < totalCount; index++)
        {
            if(debug != null)
                debug.text(16384L, sourceClass, strings[28], strings[35] + index + "");
            Object entry = null;
            try
            {
                entry = in.readObject();
            }
            catch(Exception exception)
            {
                IOException ioexception = new IOException(strings[26] + exception.getMessage(), exception);
                if(debug != null)
                {
                    debug.exception(16384L, sourceClass, strings[28], exception);
                    debug.exception(16384L, sourceClass, strings[28], ioexception);
                    debug.exit(16384L, sourceClass, strings[28]);
                }
                throw ioexception;
            }
            if(index < entryCount)
                writeEntry(entry, out);
            else
                writeCertEntry(entry, out, writtenCerts, chainCerts);
        }

        byte computedDigest[] = null;
        // Since password is never null after construction, the check runs whenever at least one
        // entry was read. With zero entries, no digest is read or compared.
        if(password != null && totalCount != 0)
        {
            computedDigest = md.digest();
            byte storedDigest[] = new byte[computedDigest.length];
            // The stored digest immediately follows the last object and must be exactly as long as
            // the computed one. A short stream makes readFully throw.
            in.readFully(storedDigest);
            for(int j = 0; j < computedDigest.length; j++)
                if(computedDigest[j] != storedDigest[j])
                {
                    IOException ioexception = new IOException(strings[29]);
                    if(debug != null)
                    {
                        debug.exception(16384L, sourceClass, strings[28], ioexception);
                        debug.exit(16384L, sourceClass, strings[28]);
                    }
                    throw ioexception;
                }

        }
        // The buffer is cleared only after every entry is read and the digest matches. Data
        // written afterwards starts a new image.
        buffer.reset();
        // Chain certificates go after all entry records, so their count is known only now and is
        // added to certCount for RACF.
        chainCount = writeChainCerts(out, writtenCerts, chainCerts);
        writeRecords(records, entryCount, certCount + chainCount);
        if(debug != null)
            debug.exit(16384L, sourceClass, strings[28]);
    }

    /**
     * Writes a type-0 record that carries only a certificate owner and an alias, taken from either
     * entry class. Any other object throws IOException.
     */
    private void writeEntry(Object entry, DataOutputStream out)
        throws IOException
    {
        if(debug != null)
        {
            Object args[] = {
                entry, out
            };
            debug.entry(16384L, sourceClass, strings[2], args);
        }
        String certOwner = null;
        String entryAlias = null;
        if(entry instanceof TrustedCertEntryRACF)
        {
            TrustedCertEntryRACF trustedEntry = (TrustedCertEntryRACF)entry;
            certOwner = trustedEntry.certOwner;
            entryAlias = trustedEntry.alias;
        } else
        if(entry instanceof PrivateKeyEntryRACF)
        {
            PrivateKeyEntryRACF keyEntry = (PrivateKeyEntryRACF)entry;
            certOwner = keyEntry.certOwner;
            entryAlias = keyEntry.alias;
        } else
        {
            IOException ioexception = new IOException(strings[3]);
            if(debug != null)
            {
                debug.exception(16384L, sourceClass, strings[2], ioexception);
                debug.exit(16384L, sourceClass, strings[2]);
            }
            throw ioexception;
        }
        writeRecord(out, 0, certOwner, entryAlias, null, null);
        if(debug != null)
            debug.exit(16384L, sourceClass, strings[2]);
    }

    /**
     * Writes one certificate record: trusted entries become RACF_CERTAUTH records with no key, and
     * private-key entries become RACF_PERSONAL records with the first chain certificate and the
     * decrypted key. It records which certificates were written and which chain certificates
     * remain for writeChainCerts.
     */
    private void writeCertEntry(Object entry, DataOutputStream out, Vector writtenCerts, Vector chainCerts)
        throws IOException
    {
        if(debug != null)
        {
            Object args[] = {
                entry, out, writtenCerts, chainCerts
            };
            debug.entry(16384L, sourceClass, strings[45], args);
        }
        String entryAlias = null;
        int chainLength = 1;
        byte encoded[] = null;
        byte keyBytes[] = null;
        Certificate certificate = null;
        Certificate chain[] = null;
        int recordType = 0;
        if(entry instanceof TrustedCertEntryRACF)
        {
            TrustedCertEntryRACF trustedEntry = (TrustedCertEntryRACF)entry;
            recordType = RACF.RACF_CERTAUTH;
            entryAlias = trustedEntry.alias;
            certificate = trustedEntry.cert;
            keyBytes = null;
        } else
        if(entry instanceof PrivateKeyEntryRACF)
        {
            PrivateKeyEntryRACF keyEntry = (PrivateKeyEntryRACF)entry;
            recordType = RACF.RACF_PERSONAL;
            entryAlias = keyEntry.alias;
            // Only the first chain element goes into this record. Elements from index 1 onward are
            // queued for later.
            chainLength = keyEntry.chain.length;
            certificate = keyEntry.chain[0];
            chain = keyEntry.chain;
            // The key is decrypted with the stream's password, so a wrong password fails here with
            // IOException, before the digest is compared.
            keyBytes = decryptKey(keyEntry.protectedKey);
        } else
        {
            IOException ioexception = new IOException(strings[3]);
            if(debug != null)
            {
                debug.exception(16384L, sourceClass, strings[45], ioexception);
                debug.exit(16384L, sourceClass, strings[45]);
            }
            throw ioexception;
        }
        try
        {
            encoded = certificate.getEncoded();
        }
        catch(CertificateEncodingException certificateencodingexception)
        {
            IOException ioexception = new IOException(strings[43] + certificateencodingexception.getMessage(), certificateencodingexception);
            if(debug != null)
            {
                debug.exception(16384L, sourceClass, strings[45], certificateencodingexception);
                debug.exception(16384L, sourceClass, strings[45], ioexception);
                debug.exit(16384L, sourceClass, strings[45]);
            }
            throw ioexception;
        }
        // writtenCerts lets writeChainCerts skip chain certificates that already have their own
        // record.
        writtenCerts.add(certificate);
        for(int k = 1; k < chainLength; k++)
            chainCerts.add(chain[k]);

        writeRecord(out, recordType, null, entryAlias, encoded, keyBytes);
        if(debug != null)
            debug.exit(16384L, sourceClass, strings[46]);
    }

    /**
     * Unwraps a PKCS#8 EncryptedPrivateKeyInfo with KeyProtector2 built from the stream's
     * password. It returns the key's encoded form. Unrecoverable keys and missing algorithms are
     * wrapped as IOException with the original as cause.
     */
    private byte[] decryptKey(byte protectedKey[])
        throws IOException
    {
        if(debug != null)
            debug.entry(16384L, sourceClass, strings[23], protectedKey);
        Key key = null;
        byte encodedKey[] = null;
        KeyProtector2 keyProtector = new KeyProtector2(password);
        try
        {
            key = keyProtector.unwrapPrivateKey(new EncryptedPrivateKeyInfo(protectedKey));
        }
        catch(UnrecoverableKeyException unrecoverablekeyexception)
        {
            IOException ioexception = new IOException(strings[25] + unrecoverablekeyexception.getMessage(), unrecoverablekeyexception);
            if(debug != null)
            {
                debug.exception(16384L, sourceClass, strings[23], unrecoverablekeyexception);
                debug.exception(16384L, sourceClass, strings[23], ioexception);
                debug.exit(16384L, sourceClass, strings[23]);
            }
            throw ioexception;
        }
        catch(NoSuchAlgorithmException nosuchalgorithmexception)
        {
            IOException ioexception = new IOException(strings[24] + nosuchalgorithmexception.getMessage(), nosuchalgorithmexception);
            if(debug != null)
            {
                debug.exception(16384L, sourceClass, strings[23], nosuchalgorithmexception);
                debug.exception(16384L, sourceClass, strings[23], ioexception);
                debug.exit(16384L, sourceClass, strings[23]);
            }
            throw ioexception;
        }
        encodedKey = key.getEncoded();
        // the decrypted key is never traced
        if(debug != null)
            debug.exit(16384L, sourceClass, strings[23]);
        return encodedKey;
    }

    /**
     * Writes a RACF_CERTAUTH record, with no owner, alias or key, for each queued chain
     * certificate not yet written, and returns how many it wrote. For example, two personal
     * entries that share one issuing certificate queue it twice. The first occurrence is written
     * and added to writtenCerts, the second is skipped by contains, and the count is 1.
     */
    private int writeChainCerts(DataOutputStream out, Vector writtenCerts, Vector chainCerts)
        throws IOException
    {
        if(debug != null)
        {
            Object args[] = {
                out, writtenCerts, chainCerts
            };
            debug.entry(16384L, sourceClass, strings[44], args);
        }
        int count = 0;
        // contains relies on Certificate.equals, so equal certificates from different entries
        // count as one.
        for(int j = 0; j < chainCerts.size(); j++)
            if(!writtenCerts.contains(chainCerts.elementAt(j)))
            {
                count++;
                writtenCerts.add(chainCerts.elementAt(j));
                byte encoded[] = null;
                try
                {
                    encoded = ((Certificate)chainCerts.elementAt(j)).getEncoded();
                }
                catch(CertificateEncodingException certificateencodingexception)
                {
                    IOException ioexception = new IOException(strings[43] + certificateencodingexception.getMessage(), certificateencodingexception);
                    if(debug != null)
                    {
                        debug.exception(16384L, sourceClass, strings[44], certificateencodingexception);
                        debug.exception(16384L, sourceClass, strings[44], ioexception);
                        debug.exit(16384L, sourceClass, strings[44]);
                    }
                    throw ioexception;
                }
                writeRecord(out, RACF.RACF_CERTAUTH, null, null, encoded, null);
            }

        if(debug != null)
            debug.exit(16384L, sourceClass, strings[44], count);
        return count;
    }

    /**
     * Serializes one record as five big-endian ints: type, owner length, alias length, certificate
     * length and key length. The non-empty fields follow in that order. A null field gets length 0
     * and writes no bytes.
     */
    private void writeRecord(DataOutputStream out, int recordType, String certOwner, String entryAlias, byte certBytes[], byte keyBytes[])
        throws IOException
    {
        if(debug != null)
        {
            // the key bytes are never traced
            Object args[] = {
                out, recordType, certOwner, entryAlias, certBytes, keyBytes == null ? null : "***"
            };
            debug.entry(16384L, sourceClass, strings[14], args);
        }
        // The owner and alias lengths count characters of the String, and exactly that many bytes
        // of its encoded form are written below.
        int ownerLength = certOwner != null ? certOwner.length() : 0;
        int aliasLength = entryAlias != null ? entryAlias.length() : 0;
        int certLength = certBytes != null ? certBytes.length : 0;
        int keyLength = keyBytes != null ? keyBytes.length : 0;
        if(debug != null)
            debug.text(16384L, sourceClass, strings[14], strings[20] + entryAlias + strings[13] + recordType + strings[15] + certOwner + strings[19] + ownerLength + strings[22] + aliasLength + strings[18] + certLength + strings[17] + keyLength + "");
        out.writeInt(recordType);
        out.writeInt(ownerLength);
        out.writeInt(aliasLength);
        out.writeInt(certLength);
        out.writeInt(keyLength);
        if(ownerLength > 0)
            try
            {
                out.write(certOwner.getBytes(encoding), 0, certOwner.length());
            }
            catch(UnsupportedEncodingException unsupportedencodingexception)
            {
                IOException ioexception = new IOException(strings[16] + certOwner + strings[21] + unsupportedencodingexception.getMessage());
                if(debug != null)
                {
                    debug.exception(16384L, sourceClass, strings[14], unsupportedencodingexception);
                    debug.exception(16384L, sourceClass, strings[14], ioexception);
                    debug.exit(16384L, sourceClass, strings[14]);
                }
                throw ioexception;
            }
        if(aliasLength > 0)
            try
            {
                out.write(entryAlias.getBytes(encoding), 0, entryAlias.length());
            }
            catch(UnsupportedEncodingException unsupportedencodingexception)
            {
                IOException ioexception = new IOException(strings[12] + entryAlias + strings[21] + unsupportedencodingexception.getMessage());
                if(debug != null)
                {
                    debug.exception(16384L, sourceClass, strings[14], unsupportedencodingexception);
                    debug.exception(16384L, sourceClass, strings[14], ioexception);
                    debug.exit(16384L, sourceClass, strings[14]);
                }
                throw ioexception;
            }
        // The certificate and the key are written raw, with their array lengths as already stored
        // in the header ints.
        if(certLength > 0)
            out.write(certBytes, 0, certBytes.length);
        if(keyLength > 0)
            out.write(keyBytes, 0, keyLength);
        if(debug != null)
            debug.exit(16384L, sourceClass, strings[14]);
    }

    /**
     * Sends all records to RACF.putRecords in one call, together with the user id and alias bytes
     * and both counts. A fresh RACF and RACFResults are created for each flush.
     */
    private void writeRecords(ByteArrayOutputStream records, int entryCount, int certCount)
        throws IOException
    {
        if(debug != null)
        {
            Object args[] = {
                records, entryCount, certCount
            };
            debug.entry(16384L, sourceClass, strings[42], args);
        }
        RACFResults results = new RACFResults();
        RACF racf = new RACF();
        if(debug != null)
            racf.setDebug(true);
        try
        {
            // Any exception from putRecords becomes an IOException that names the cause.
            racf.putRecords(results, userIdBytes, aliasBytes, entryCount, certCount, records.toByteArray());
        }
        catch(Exception exception)
        {
            IOException ioexception = new IOException(strings[41] + exception.getMessage(), exception);
            if(debug != null)
            {
                debug.exception(16384L, sourceClass, strings[42], exception);
                debug.exception(16384L, sourceClass, strings[42], ioexception);
                debug.exit(16384L, sourceClass, strings[42]);
            }
            throw ioexception;
        }
        // The outcome recorded in results is examined by checkResults only after putRecords
        // returns normally.
        results.checkResults();
        if(debug != null)
            debug.exit(16384L, sourceClass, strings[42]);
    }

    /**
     * Returns a digest that has already been fed the password and a fixed trailer, ready to absorb
     * the stream bytes. It tries a specific provider first and falls back to any provider on
     * NoSuchProviderException.
     */
    private MessageDigest createDigest(char chars[])
        throws NoSuchAlgorithmException, UnsupportedEncodingException
    {
        // the password itself is never traced
        if(debug != null)
            debug.entry(16384L, sourceClass, strings[39]);
        MessageDigest md;
        try
        {
            md = MessageDigest.getInstance(strings[37], strings[38]);
        }
        catch(NoSuchProviderException nosuchproviderexception)
        {
            md = MessageDigest.getInstance(strings[37]);
        }
        // Each char becomes two bytes, high byte first: 'A' (0x0041) gives 0x00, 0x41, so a 3-char
        // password yields 6 bytes.
        byte bytes[] = new byte[chars.length * 2];
        int i = 0;
        for(int j = 0; j < chars.length; j++)
        {
            bytes[i++] = (byte)(chars[j] >> 8);
            bytes[i++] = (byte)chars[j];
        }

        md.update(bytes);
        // The temporary byte copy of the password is zeroed once the digest has absorbed it.
        for(int k = 0; k < bytes.length; k++)
            bytes[k] = 0;

        byte trailer[] = strings[40].getBytes(strings[36]);
        md.update(trailer);
        if(debug != null)
            debug.exit(16384L, sourceClass, strings[39], md);
        return md;
    }

    /**
     * Decides which classes flush may deserialize. Array types are reduced to their component
     * type, so Certificate[] is judged as Certificate and byte[] as the primitive byte.
     * Primitives, String, Date, the two entry classes and any Certificate subtype are allowed. So
     * is the nested class that java.security.cert.Certificate serializes through.
     */
    private static boolean isEntryClass(Class cls)
    {
        while(cls.isArray())
            cls = cls.getComponentType();
        return cls.isPrimitive() || cls == String.class || cls == Date.class
            || cls == TrustedCertEntryRACF.class || cls == PrivateKeyEntryRACF.class
            || Certificate.class.isAssignableFrom(cls)
            || cls.getName().equals("java.security.cert.Certificate$CertificateRep");
    }

    /**
     * A one-character input is XORed once with a fixed value here, before unscramble processes it.
     * Longer strings pass through unchanged.
     */
    private static char[] toChars(String s)
    {
        char chars[] = s.toCharArray();
        if(chars.length < 2)
            chars[0] ^= 0x32;
        return chars;
    }

    /**
     * XORs each char in place with one of five fixed values, chosen by its position modulo 5, and
     * returns the interned result. The argument array is modified.
     */
    private static String unscramble(char chars[])
    {
        int length = chars.length;
        for(int j = 0; j < length; j++)
        {
            switch(j % 5)
            {
            case 0:
                chars[j] ^= 0x1a;
                break;

            case 1:
                chars[j] ^= 0x67;
                break;

            case 2:
                chars[j] ^= 0x16;
                break;

            case 3:
                chars[j] ^= 0x57;
                break;

            default:
                chars[j] ^= 0x32;
                break;
            }
        }

        return (new String(chars)).intern();
    }

    /**
     * Builds every constant the class uses: the header signature, the 47-entry string table, the
     * charset name and the trace source name. It also looks up debug, which stays null when
     * tracing is off. Every trace call in this class is guarded by a debug null check.
     */
    static
    {
        signature = unscramble(toChars(""));
        String as[] = new String[47];
        as[0] = unscramble(toChars(""));
        as[1] = unscramble(toChars(""));
        as[2] = unscramble(toChars(""));
        as[3] = unscramble(toChars(""));
        as[4] = unscramble(toChars(""));
        as[5] = unscramble(toChars(""));
        as[6] = unscramble(toChars(""));
        as[7] = unscramble(toChars(""));
        as[8] = unscramble(toChars(""));
        as[9] = unscramble(toChars(""));
        as[10] = unscramble(toChars(""));
        as[11] = unscramble(toChars(""));
        as[12] = unscramble(toChars(""));
        as[13] = unscramble(toChars(""));
        as[14] = unscramble(toChars(""));
        as[15] = unscramble(toChars(""));
        as[16] = unscramble(toChars(""));
        as[17] = unscramble(toChars(""));
        as[18] = unscramble(toChars(""));
        as[19] = unscramble(toChars(""));
        as[20] = unscramble(toChars(""));
        as[21] = unscramble(toChars(""));
        as[22] = unscramble(toChars(""));
        as[23] = unscramble(toChars(""));
        as[24] = unscramble(toChars(""));
        as[25] = unscramble(toChars(""));
        as[26] = unscramble(toChars(""));
        as[27] = unscramble(toChars(""));
        as[28] = unscramble(toChars(""));
        as[29] = unscramble(toChars(""));
        as[30] = unscramble(toChars(""));
        as[31] = unscramble(toChars(""));
        as[32] = unscramble(toChars(""));
        as[33] = unscramble(toChars(""));
        as[34] = unscramble(toChars(""));
        as[35] = unscramble(toChars(""));
        as[36] = unscramble(toChars(""));
        as[37] = unscramble(toChars(""));
        as[38] = unscramble(toChars(""));
        as[39] = unscramble(toChars(""));
        as[40] = unscramble(toChars(""));
        as[41] = unscramble(toChars(""));
        as[42] = unscramble(toChars(""));
        as[43] = unscramble(toChars(""));
        as[44] = unscramble(toChars(""));
        as[45] = unscramble(toChars(""));
        as[46] = unscramble(toChars(""));
        strings = as;
        encoding = unscramble(toChars(""));
        debugTag = unscramble(toChars(""));
        debug = Debug.getInstance(unscramble(toChars("")));
        sourceClass = unscramble(toChars(""));
    }

}
