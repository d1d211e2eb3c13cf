/*
 * Returns a JarFile for the URL, used as a privileged action: a jar: URL goes through its
 * connection, and any other URL is opened as the file it names.
 */
package com.ibm.crypto.provider;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.PrivilegedExceptionAction;
import java.util.jar.JarFile;

/**
 * Opens the jar at a URL for JarVerifier, with its signatures checked as its entries are read.
 */
final class OpenJarAction implements PrivilegedExceptionAction<JarFile> {
    private final URL url;

    OpenJarAction(JarVerifier verifier, URL url) {
        this.url = url;
    }

    public JarFile run() throws IOException {
        if (url.getProtocol().equals("jar")) {
            JarURLConnection connection = (JarURLConnection) url.openConnection();
            // With caching off, the connection does not hand back a JarFile shared through the URL
            // cache.
            connection.setUseCaches(false);
            return connection.getJarFile();
        }
        try {
            // The true flag makes JarFile verify signed entries as they are read; url.toURI()
            // fails for URLs that are not valid URIs.
            return new JarFile(new File(url.toURI()), true);
        } catch (URISyntaxException e) {
            // run may throw only IOException, so the URI error is wrapped.
            throw new IOException(e);
        }
    }
}
