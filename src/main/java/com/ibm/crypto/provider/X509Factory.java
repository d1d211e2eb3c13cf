package com.ibm.crypto.provider;

import com.ibm.misc.BASE64Decoder;
import com.ibm.security.pkcs7.Content;
import com.ibm.security.pkcs7.ContentInfo;
import com.ibm.security.pkcs7.SignedData;
import com.ibm.security.util.Cache;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.X509CRLImpl;
import com.ibm.security.x509.X509CertImpl;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactorySpi;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * This class defines a certificate factory for X.509 certificates,
 * X.509 certificate revocation lists (CRLs) and certification paths.
 */
public class X509Factory extends CertificateFactorySpi
{
    public static final String BEGIN_CERT = decode("");

    // message and name strings, looked up by index
    private static final String[] stringTable = {
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode("")
    };

    public static final String END_CERT = decode("");

    // initial capacity of the line buffer used by readPemLine
    private static int lineBufferCapacity = 80;

    // the end marker character array
    private static char[] endMarkerChars = X509Factory.stringTable[14].toCharArray();

    private static final int MAX_ENCODED_LENGTH = 4194304;  // 4 MB

    private static final Cache certCache = Cache.newSoftMemoryCache(750);
    private static final Cache crlCache = Cache.newSoftMemoryCache(750);

    protected static final String PKCS7_ENCODING = decode("");

    protected static final String X509_ENCODING = decode("");

    protected static final String DEFAULT_ENCODING = decode("");

    private ArrayList encodingList = new ArrayList(2);

    private Iterator certPathEncodings;

    // Always true; the property lookup is still evaluated.
    boolean allowAltPemEncoding = (X509Factory.stringTable[1]
            .equalsIgnoreCase(System.getProperty(X509Factory.stringTable[0])) | true) | false;

    // Strings are kept XOR-encoded and decoded once when the class is loaded.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 120;
                    break;
                case 1:
                    key = 66;
                    break;
                case 2:
                    key = 16;
                    break;
                case 3:
                    key = 56;
                    break;
                default:
                    key = 60;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Constructs an X.509 certificate factory.
     */
    public X509Factory()
    {
        encodingList.add(X509_ENCODING);
        encodingList.add(PKCS7_ENCODING);
        certPathEncodings = Collections.unmodifiableList(encodingList).iterator();
    }

    /**
     * Generates an X.509 certificate from the data read from the input stream.
     */
    @Override
    public Certificate
        engineGenerateCertificate(InputStream is)
        throws CertificateException
    {
        // clear cache on null stream
        if (is == null) {
            certCache.clear();
            throw new CertificateException(X509Factory.stringTable[3]);
        }

        try {
            // Usually InputStream.markSupport() returns false, except for
            // ByteArrayInputStream, BufferedInputStream, and StringBufferInputStream.
            // Read it fully into a ByteArrayInputStream if it does not already
            // support this method.
            //
            if (!is.markSupported()) {
                byte[] bytes = readAllBytes(new BufferedInputStream(is));
                is = new ByteArrayInputStream(bytes);
            }

            //DER inputstream?
            byte[] encoding = readDerSequence(is);
            if (encoding != null) {
                X509CertImpl cert = (X509CertImpl)cacheGet(certCache, encoding);
                if (cert != null) {
                    return cert;
                }
                cert = new X509CertImpl(encoding, X509Factory.stringTable[2]);
                cachePut(certCache, cert.getEncodedInternal(), cert);
                return cert;

            // PEM stream?
            } else if (isPemStream(is)) {
                byte [] bytes = decodePemBody(is);
                return new X509CertImpl(bytes, X509Factory.stringTable[2]);

            // malformed (or empty) stream...
            // let X509CertImpl attempt to parse the stream of bytes.
            } else {
                return new X509CertImpl(is, X509Factory.stringTable[2]);
            }

        } catch (IOException e) {
            throw new CertificateException(e.getMessage());
        }
    }

    /*
     * Reads a DER SEQUENCE from an InputStream. Returns null and resets
     * the stream if it does not start with one that can be read in full.
     */
    private static byte[] readDerSequence(InputStream is) throws IOException {
        byte[] tmpbuffer = new byte[4];
        byte[] buffer = null;
        int bread = 0;
        int contentOffset;
        int contentLength;
        int lengthByte;
        is.mark(MAX_ENCODED_LENGTH);    // rewind stream when done

        // verify (1st) tag byte - SEQUENCE
        //
        bread = readFully(is, tmpbuffer, 0, tmpbuffer.length);
        if ((bread != tmpbuffer.length) || (tmpbuffer[0] != 0x30)) {
            is.reset();
            return null;
        }
        // parse size
        //
        lengthByte = (int)tmpbuffer[1] & 0xff;
        if (lengthByte < 0x80) {
            contentOffset = 2;
            contentLength = lengthByte;
        } else if (lengthByte == 0x81) {
            contentOffset = 3;
            contentLength = (int) tmpbuffer[2] & 0xff;
        } else if (lengthByte == 0x82) {
            contentOffset = 4;
            contentLength = ((int) tmpbuffer[2] & 0xff) << 8 | tmpbuffer[3] & 0xff;
        } else {
            is.reset();
            return null;
        }
        // verify size
        //
        if (contentOffset + contentLength > MAX_ENCODED_LENGTH) {
            is.reset();
            return null;
        }

        // parse entire sequence
        //
        buffer = new byte[contentOffset + contentLength];
        System.arraycopy(tmpbuffer, 0, buffer, 0, tmpbuffer.length);
        contentLength -= tmpbuffer.length - contentOffset;

        bread = readFully(is, buffer, tmpbuffer.length,
                contentLength);
        if (bread != contentLength) {
            is.reset();
            return null;
        }
        return buffer;
    }

    private static int readFully(InputStream is, byte[] buffer, int offset,
            int length) throws IOException {
        int read = 0;   // number of bytes read
        int bread = 0;
        int newOffset = offset;
        while ((length > 0) &&
                ((bread = is.read(buffer, newOffset, length)) > 0)) {
            read += bread;
            length -= bread;
            newOffset += bread;
        }
        return read;
    }

    public synchronized static X509CertImpl intern(X509Certificate c)
            throws CertificateException {
        if (c == null) {
            return null;
        }
        boolean isImpl = c instanceof X509CertImpl;
        byte[] encoding;
        if (isImpl) {
            encoding = ((X509CertImpl)c).getEncodedInternal();
        } else {
            encoding = c.getEncoded();
        }
        X509CertImpl newC = (X509CertImpl)cacheGet(certCache, encoding);
        if (newC != null)
            return newC;
        if (isImpl) {
            newC = (X509CertImpl)c;
        } else {
            newC = new X509CertImpl(encoding, X509Factory.stringTable[2]);
            encoding = newC.getEncodedInternal();
        }

        cachePut(certCache, encoding, newC);
        return newC;
    }

    private synchronized static Object cacheGet(Cache cache, byte[] encoding) {
        return cache.get(new Cache.EqualByteArray(encoding));
    }

    private synchronized static void cachePut(Cache cache,
        byte[] encoding, Object value) {
        // Avoid putting in very large objects that will trash the cache
        if(encoding.length > MAX_ENCODED_LENGTH) { return; }

        cache.put(new Cache.EqualByteArray(encoding), value);
    }

    /**
     * Returns a collection of X.509 certificates read from the
     * input stream <code>is</code>.
     */
    @Override
    public Collection
        engineGenerateCertificates(InputStream is)
        throws CertificateException
    {

        if (is == null) {
            throw new CertificateException(X509Factory.stringTable[3]);
        }

        try {
            // Usually InputStream.markSupport() returns false, except for
            // ByteArrayInputStream, BufferedInputStream, and StringBufferInputStream.
            // Read it fully into a ByteArrayInputStream if it does not already
            // support this method.
            //
            if (!is.markSupported()) {
                byte[] bytes = readAllBytes(new BufferedInputStream(is));
                is = new ByteArrayInputStream(bytes);
            }

            // Extract the certificates
            return parseCertificates(is);

        } catch (IOException e) {
            throw new CertificateException(e.getMessage());
        }
    }

    /**
     * Generates a certificate revocation list (CRL) object and initializes
     * it with the data read from the given input stream {@code is}.
     */
    @Override
    public CRL engineGenerateCRL(InputStream is)
        throws CRLException
    {
        // clear cache on null stream
        if (is == null) {
            crlCache.clear();
            throw new CRLException(X509Factory.stringTable[3]);

        }

        try {
            // Usually InputStream.markSupport() returns false, except for
            // ByteArrayInputStream, BufferedInputStream, and StringBufferInputStream.
            // Read it fully into a ByteArrayInputStream if it does not already
            // support this method.
            //
            if (!is.markSupported()) {
                byte[] bytes = readAllBytes(new BufferedInputStream(is));
                is = new ByteArrayInputStream(bytes);
            }

            //DER inputstream?
            byte[] encoding = readDerSequence(is);
            if (encoding != null) {
                X509CRLImpl crl = (X509CRLImpl)cacheGet(crlCache, encoding);
                if (crl != null) {
                    return crl;
                }
                crl = new X509CRLImpl(encoding);
                cachePut(crlCache, crl.getEncodedInternal(), crl);
                return crl;

            // PEM stream?
            } else {
                X509CRLImpl newC;
                if (isPemStream(is)) {
                    byte[] bytes = decodePemBody(is);
                    newC = new X509CRLImpl(bytes);
                } else {
                    newC = new X509CRLImpl(is);
                }

                // need to "intern" the new CRL in the pool
                return (intern(newC));
            }

        } catch (IOException e) {
            throw new CRLException(e.getMessage());
        }
    }

    /**
     * Returns a (possibly empty) collection view of X.509 CRLs read from
     * the given input stream {@code is}.
     *
     * The {@code is} can contain either a binary or a Base64 encoded
     * PKCS#7 certificate chain (the X.509 CRLs contained in the
     * {@code SignedData} structure), or a binary or a Base64
     * encoded X.509 CRL.
     *
     * @param is the input stream with the CRLs
     * @return a (possibly empty) Collection of java.security.cert.X509CRL
     * objects initialized with the data from the input stream.
     * @exception CRLException on parsing errors.
     */
    @Override
    public Collection engineGenerateCRLs(InputStream is)
        throws CRLException
    {
        if (is == null) {
            throw new CRLException(X509Factory.stringTable[3]);
        }

        try {
            // Usually InputStream.markSupport() returns false, except for
            // ByteArrayInputStream, BufferedInputStream, and StringBufferInputStream.
            // Read it fully into a ByteArrayInputStream if it does not already
            // support this method.
            //
            if (!is.markSupported()) {
                byte[] bytes = readAllBytes(new BufferedInputStream(is));
                is = new ByteArrayInputStream(bytes);
            }

            // Extract the CRLs
            return parseCrls(is);

        } catch (IOException e) {
            throw new CRLException(e.getMessage());
        }
    }

    private Collection parseCertificates(InputStream is) throws
                CertificateException, IOException {
        Collection
            coll = new ArrayList();  // represents the collection

        boolean first = true;               // only the first entry may fall back to PKCS#7
        Certificate cert = null;

        // One InputStream may contain multiple certificates in either a DER or PEM encoded format.
        while (is.available() != 0) {
            InputStream nextCert = is;
            // Is this input stream in BASE64 encoding format?
            //
            if ( isPemStream(is) ) {
                byte [] bytes = decodePemBody(is);
                nextCert = new ByteArrayInputStream(bytes);
            }
            // save the position on the first call to parse
            // We may need to (re)deal with a badly formed prefix
            if (first) {
                nextCert.mark(nextCert.available());
            }
            try {
                cert = new X509CertImpl(nextCert, X509Factory.stringTable[2]);
                coll.add(cert);
            } catch (CertificateException e) {
                // alternate format in this case?
                //
                if (first) {
                    // save the byte array
                    nextCert.reset();
                    byte[] bytes = new byte[nextCert.available()];
                    nextCert.read(bytes);

                    Certificate[] tempcerts = null;
                    try {
                        // Assume the only remaining option is a PKCS#7 structure
                        //
                        SignedData pkcs7 = new SignedData(bytes);
                        tempcerts = pkcs7.getCertificates();
                    } catch (IOException ee) {
                        // not a bare SignedData; try a ContentInfo wrapping one
                        try {
                            ContentInfo info = new ContentInfo(bytes);
                            Content content = info.getContent();
                            if (content instanceof SignedData) {
                                tempcerts = ((SignedData)content).getCertificates();
                            }
                        } catch (IOException eee) {
                            throw new CertificateException(X509Factory.stringTable[17]);
                        }
                    }
                    if (tempcerts != null) {
                        return java.util.Arrays.asList(tempcerts);
                    } else {
                        return new ArrayList(0);
                    }
                } else {
                    throw e;
                }
            }
            first = false;
        }
        return coll;
    }

    private Collection parseCrls(InputStream is) throws CRLException,
                IOException {
        Collection
            coll = new ArrayList();  // represents the collection
        boolean first = true;               // only the first entry may fall back to PKCS#7
        CRL crl = null;
        while (is.available() != 0) {
            InputStream nextCrl = is;
            // Is this input stream in BASE64 encoding format?
            //
            if ( isPemStream(is) ) {
                byte [] bytes = decodePemBody(is);
                nextCrl = new ByteArrayInputStream(bytes);
            }
            // save the position on the first call to parse
            // We may need to (re)deal with a badly formed prefix
            if (first) {
                nextCrl.mark(nextCrl.available());
            }
            try {
                crl = new X509CRLImpl(nextCrl);
                coll.add(crl);
            } catch (CRLException e) {
                // alternate format in this case?
                //
                if (first) {

                    // save the byte array
                    nextCrl.reset();
                    byte[] bytes = new byte[nextCrl.available()];
                    nextCrl.read(bytes);

                    X509CRL[] tempcrls = null;
                    try {
                        // Assume the only remaining option is a PKCS#7 structure
                        //
                        SignedData pkcs7 = new SignedData(bytes);
                        tempcrls = pkcs7.getCRLs();
                    } catch (IOException ee) {
                        // not a bare SignedData; try a ContentInfo wrapping one
                        try {
                            ContentInfo info = new ContentInfo(bytes);
                            Content content = info.getContent();
                            if (content instanceof SignedData) {
                                tempcrls = ((SignedData)content).getCRLs();
                            }
                        } catch (IOException eee) {
                            throw new CRLException(X509Factory.stringTable[17]);
                        }
                    }
                    if (tempcrls != null) {
                        return java.util.Arrays.asList(tempcrls);
                    } else {
                        return new ArrayList(0);
                    }
                } else {
                    throw e;
                }
            }
            first = false;
        }
        return coll;
    }

    // Decodes the Base64 body of a PEM block and moves the stream past it.
    //
    private byte[] decodePemBody(InputStream is) throws IOException {
        String line;
        long offset = 0;

        is.mark(is.available());
        BufferedInputStream bufis = new BufferedInputStream(is);
        BufferedReader bufr = null;
        InputStreamReader isr = null;
        try {
            if (allowAltPemEncoding) {
                // pick the reader charset from the first byte of the stream
                if (detectPemEncoding(is).equalsIgnoreCase(X509Factory.stringTable[12])) {
                    isr = new InputStreamReader(bufis,
                            X509Factory.stringTable[12]);
                } else if (detectPemEncoding(is).equalsIgnoreCase(X509Factory.stringTable[11])) {
                    isr = new InputStreamReader(bufis, X509Factory.stringTable[11]);
                } else {
                    throw new IOException(X509Factory.stringTable[13]);
                }

            } else {
                isr = new InputStreamReader(bufis, X509Factory.stringTable[12]);
            }
        } catch (UnsupportedEncodingException u) {
            // fall back to the platform default charset
            isr = new InputStreamReader(bufis);
        }
        bufr = new BufferedReader(isr);

        // The first line must start with the begin marker.
        if ((line = readPemLine(bufr)) == null
                || !line.startsWith(X509Factory.stringTable[16])) {
            throw new IOException(X509Factory.stringTable[15]);
        } else {
            offset += line.length();
            // At this point, we have the BEGIN line consumed,
            // and pointing at the certificate body.
            // We now read the body until we encounter the end marker.
            //
            StringBuffer content = new StringBuffer();

            while ((line = readPemLine(bufr)) != null
                    && !line.startsWith(X509Factory.stringTable[14])) {
                content.append(line);
            }
            if (line == null) {
                throw new IOException(X509Factory.stringTable[15]);
            }
            // Otherwise we found the end marker at this point
            offset += line.length();
            offset += content.length();
            is.reset();
            is.skip(offset);
            return (new BASE64Decoder().decodeBuffer(content.toString()));
        }
    }

    // Reads the whole stream into a byte array.
    //
    private byte[] readAllBytes(InputStream is) throws IOException {
        int bufferSize = 8192;
        byte[] buffer = new byte[bufferSize];
        ByteArrayOutputStream ostream = new ByteArrayOutputStream(2048);

        ostream.reset();
        int inread;
        while ((inread = is.read(buffer, 0, buffer.length)) != -1) {
             ostream.write(buffer, 0, inread);
        }
        return ostream.toByteArray();
    }

    // True if the next 10 bytes are "-----BEGIN", or the same marker in the
    // alternate encoding when that is allowed.
    //
    private boolean isPemStream(InputStream is) throws IOException {
        if (is.available() >= 10) {
            // peek at the first 10 bytes without consuming them
            //
            is.mark(10);
            int byte1 = is.read();
            int byte2 = is.read();
            int byte3 = is.read();
            int byte4 = is.read();
            int byte5 = is.read();
            int byte6 = is.read();
            int byte7 = is.read();
            int byte8 = is.read();
            int byte9 = is.read();
            int byte10 = is.read();
            is.reset();
            if (byte1 == '-' && byte2 == '-' && byte3 == '-'
                    && byte4 == '-' && byte5 == '-' && byte6 == 'B'
                    && byte7 == 'E' && byte8 == 'G' && byte9 == 'I'
                    && byte10 == 'N') {
                return true;
            } else if (byte1 == 0x60 && byte2 == 0x60
                    && byte3 == 0x60 && byte4 == 0x60 && byte5 == 0x60
                    && byte6 == 0xc2 && byte7 == 0xc5 && byte8 == 0xc7
                    && byte9 == 0xc9 && byte10 == 0xd5) {
                if (allowAltPemEncoding) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            // less than 10 bytes available for read
            return false;
        }
    }

    private String  detectPemEncoding(InputStream is) throws IOException {

        String encodingName = null;
        if (is.available() >= 1) {
            // peek at the first byte without consuming it
            is.mark(1);
            int byte1 = is.read();
            is.reset();

            if (byte1 == '-') {
                encodingName = X509Factory.stringTable[12];
            } else if (byte1 == 0x60) {
                encodingName = X509Factory.stringTable[11];
            } else {
                throw new IOException(X509Factory.stringTable[10]);
            }
        } else {
            throw new IOException(X509Factory.stringTable[9]);
        }
        return encodingName;
    }

    // Reads one line including its terminator. Returns null at the end of
    // the stream unless the line began with the end marker.
    //
    private String readPemLine(BufferedReader reader) throws IOException {

        boolean targetFound = false;        // set once the end marker has been matched
        boolean match = true;
        int i = 0;
        int c;
        StringBuffer buf = new StringBuffer(lineBufferCapacity);
        do {
            c = reader.read();
            if (match && i < endMarkerChars.length)
                match = (char)c == endMarkerChars[i++];
            // once set, targetFound stays set
            if (!targetFound)
                targetFound = match && i == endMarkerChars.length;
            buf.append((char)c);
        } while (c != -1 && c != '\n' && c != '\r');

        if (!targetFound && c == -1)
            return null;

        if (c == '\r') {
            reader.mark(1);
            if (reader.read() != '\n') {
                reader.reset();
            } else {
                buf.append((char)c);
            }
        }

        return buf.toString();
    }

    @Override
    public CertPath
        engineGenerateCertPath(InputStream is)
        throws CertificateException
    {
        if (is == null)
            throw new CertificateException(X509Factory.stringTable[8]);

        try {
            byte[] tbytes = readAllBytes(new BufferedInputStream(is));
            ByteArrayInputStream bais = new ByteArrayInputStream(tbytes);
            byte[] data = null;
            if (isPemStream(bais)) {
                data = decodePemBody(bais);
            } else {
                data = tbytes;
            }
            DerInputStream dis = new DerInputStream(data);

            DerValue[] ddv = dis.getSequence(3);
            Constructor ctor = null;
            Object[] ctorargs = new Object[2];
            try {
                Class cls = Class.forName(X509Factory.stringTable[7]);
                if (cls == null) return null;

                Class[] paramTypes = { String.class, List.class };
                ctor = (Constructor) AccessController.doPrivileged(new GetCertPathConstructorAction(this, cls, paramTypes));
                if (ctor == null) return null;
            } catch (Exception ee) {
                return null;
            }

            if (ddv.length == 0) {
                ctorargs[0] = X509Factory.DEFAULT_ENCODING;
                ctorargs[1] = Collections.EMPTY_LIST;
                return (CertPath)AccessController.doPrivileged(new NewCertPathAction(this,ctor, ctorargs));
            }
            List list = new ArrayList(ddv.length);

            // This reverses the input cert list order.
            for (int i = ddv.length-1; i >= 0; i--) {
                ByteArrayInputStream distream = new ByteArrayInputStream(ddv[i].toByteArray());
                list.add(engineGenerateCertificate(distream));
                distream.close();
            }
            ctorargs[0] = X509Factory.DEFAULT_ENCODING;
            ctorargs[1] = Collections.unmodifiableList(list);
            try {
                return (CertPath)AccessController.doPrivileged(new NewCertPathAction(this,ctor, ctorargs));
            } catch (Exception ee) {
                return null;
            }

        } catch (IOException e) {
            throw new CertificateException(X509Factory.stringTable[6] + e);
        }
    }

    @Override
    public CertPath
        engineGenerateCertPath(InputStream is, String encoding)
        throws CertificateException
    {
        CertPath certPath = null;
        if (encoding.equals(PKCS7_ENCODING)) {
            Collection certs = engineGenerateCertificates(is);
            Iterator i = certs.iterator();
            List certList = new LinkedList();
            while (i.hasNext()) {
                X509Certificate cert = (X509Certificate)i.next();
                certList.add(cert);
            }
            certPath = engineGenerateCertPath(certList);
        } else if (encoding.equals(X509_ENCODING)) {
            certPath = engineGenerateCertPath(is);
        } else {
            throw new CertificateException(X509Factory.stringTable[4] + encoding + X509Factory.stringTable[5]);
        }
        return certPath;
    }

    @Override
    public CertPath
        engineGenerateCertPath(List certs)
        throws CertificateException
    {
        // This makes a copy of the input List
        List clist = new LinkedList();
        X509Certificate[] carr = new X509Certificate[certs.size()];
        try {
        certs.toArray(carr);
        } catch (ArrayStoreException e) {
            // convert to a type appropriate message
            throw new CertificateException(X509Factory.stringTable[18]);
        }
        for (int i = 0; i < carr.length; i++) {
            clist.add(carr[i]);
        }

        Constructor ctor = null;
        try {
            Class cls = Class.forName(X509Factory.stringTable[7]);
            if (cls == null) return null;

            Class[] paramTypes = { String.class, List.class };
            ctor = (Constructor) AccessController.doPrivileged(new GetCertPathConstructorAction(this, cls, paramTypes));
            if (ctor == null) return null;
        } catch (Exception ee) {
            return null;
        }
        Object[] ctorargs = {X509Factory.DEFAULT_ENCODING, clist};
        try {
            return (CertPath) AccessController.doPrivileged(new NewCertPathAction(this, ctor, ctorargs));
        } catch (Exception ee) {
            return null;
        }
    }

    @Override
    public Iterator engineGetCertPathEncodings() {
        return (Collections.unmodifiableList(encodingList).iterator());
    }

    public synchronized static X509CRLImpl intern(X509CRL c)
            throws CRLException {
        if (c == null) {
            return null;
        }

        boolean isImpl = c instanceof X509CRLImpl;
        byte[] encoding;
        if (isImpl) {
            encoding = ((X509CRLImpl)c).getEncodedInternal();
        } else {
            encoding = c.getEncoded();
        }

        X509CRLImpl newC = (X509CRLImpl)cacheGet(crlCache, encoding);

        if (newC != null)
            return newC;
        if (isImpl) {
            newC = (X509CRLImpl)c;
        } else {
            newC = new X509CRLImpl(encoding);
            encoding = newC.getEncodedInternal();
        }
        cachePut(crlCache, encoding, newC);
        return newC;
    }

    /** Looks up (and opens) the CertPath class's constructor of the given parameter types; null if it fails. */
    private static final class GetCertPathConstructorAction implements PrivilegedAction<Object> {
        private final Class<?> cls;
        private final Class<?>[] paramTypes;

        GetCertPathConstructorAction(X509Factory factory, Class<?> cls, Class<?>[] paramTypes) {
            this.cls = cls;
            this.paramTypes = paramTypes;
        }

        @Override
        public Object run() {
            try {
                Constructor<?> ctor = cls.getDeclaredConstructor(paramTypes);
                ctor.setAccessible(true);
                return ctor;
            } catch (ReflectiveOperationException | RuntimeException e) {
                return null;
            }
        }
    }

    /** Makes a CertPath with the constructor and arguments given; null if it fails. */
    private static final class NewCertPathAction implements PrivilegedAction<Object> {
        private final Constructor<?> ctor;
        private final Object[] args;

        NewCertPathAction(X509Factory factory, Constructor<?> ctor, Object[] args) {
            this.ctor = ctor;
            this.args = args;
        }

        @Override
        public Object run() {
            try {
                return ctor.newInstance(args);
            } catch (ReflectiveOperationException | RuntimeException e) {
                return null;
            }
        }
    }
}
