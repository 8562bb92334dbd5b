package com.ralvenex.pdmgui.model.certificates;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads X.509 certificates from certificate files (DER or PEM, single or PKCS#7 bundles) or from
 * PKCS#12 key stores, and gives them back as PEM. Each parse replaces what an earlier one read.
 */
public class CertificateParser {

    private static final Logger logger = Logger.getLogger(CertificateParser.class.getName());

    /** A PEM private key block, as getPEM() appends it after the certificate. */
    private static final String KEY_BLOCK = "-----BEGIN ([A-Z ]*)PRIVATE KEY-----[^-]*-----END \\1PRIVATE KEY-----\\s*";

    private X509Certificate[] certificates = new X509Certificate[0];
    private PrivateKey privateKey;

    public boolean parsePKCS7(File file) {
        try {
            // ISO-8859-1 maps each byte to one char and back, so binary DER data passes through
            // the String unchanged.
            return parsePKCS7(new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1));
        } catch (IOException e) {
            logger.log(Level.WARNING, "Unable to read certificate file " + file, e);
            // Reset here as well, because the read failed before parsePKCS7(String) could clear
            // the previous result.
            certificates = new X509Certificate[0];
            privateKey = null;
            return false;
        }
    }

    /**
     * Takes certificate data as text (PEM), or binary data in ISO-8859-1; a private key stored with
     * the certificate is skipped.
     */
    public boolean parsePKCS7(String data) {
        // Cleared first so that a null, failed or empty parse leaves nothing from an earlier one.
        certificates = new X509Certificate[0];
        privateKey = null;
        if (data == null)
            return false;
        // Key blocks are cut out so only certificate data reaches the factory. The END label must
        // repeat the BEGIN prefix (e.g. "RSA "), and the body stops at the first dash, which
        // Base64 text never contains.
        InputStream in = new ByteArrayInputStream(data.replaceAll(KEY_BLOCK, "").getBytes(StandardCharsets.ISO_8859_1));
        try {
            // A PKCS#7 bundle or several PEM blocks yield several certificates, in file order.
            certificates = CertificateFactory.getInstance("X.509").generateCertificates(in).toArray(new X509Certificate[0]);
        } catch (CertificateException e) {
            // certificates is still the empty array, so the method returns false.
            logger.fine("Not a certificate: " + e.getMessage());
        }
        return certificates.length > 0;
    }

    /**
     * Reads the first key entry of the key store: its private key and certificate chain. False if
     * the password is wrong or the file holds no key entry.
     */
    public boolean parsePKCS12(File file, char[] password) {
        certificates = new X509Certificate[0];
        privateKey = null;
        try (InputStream in = new FileInputStream(file)) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(in, password);
            // Aliases are visited in the store's enumeration order; the first key entry wins and
            // trusted certificate entries are skipped.
            for (String alias : Collections.list(store.aliases())) {
                if (store.isKeyEntry(alias)) {
                    java.security.cert.Certificate[] chain = store.getCertificateChain(alias);
                    // The first element of a key entry's chain is the key's own certificate, so
                    // getCertificate() returns it.
                    certificates = Arrays.copyOf(chain, chain.length, X509Certificate[].class);
                    // The key is unlocked with the same password as the store.
                    privateKey = (PrivateKey) store.getKey(alias, password);
                    return true;
                }
            }
        } catch (GeneralSecurityException | IOException e) {
            logger.log(Level.FINE, "Unable to read PKCS12 file " + file, e);
        }
        return false;
    }

    /**
     * The (first) certificate read, or null.
     */
    public X509Certificate getCertificate() {
        return certificates.length > 0 ? certificates[0] : null;
    }

    /**
     * True when more than the leading certificate was read, e.g. a chain from PKCS#12 or a bundle.
     */
    public boolean hasCertificatechain() {
        return certificates.length > 1;
    }

    public String getSubjectName() {
        // Needs a successful parse: with nothing read, getCertificate() is null and this throws
        // NullPointerException.
        return getCertificate().getSubjectX500Principal().getName();
    }

    /**
     * The certificate as PEM, without private key.
     */
    public String getPublicPEM() {
        try {
            // Like getSubjectName, this throws NullPointerException when no certificate was read.
            return toPem("CERTIFICATE", getCertificate().getEncoded());
        } catch (CertificateEncodingException e) {
            logger.log(Level.WARNING, "Unable to encode certificate", e);
            return null;
        }
    }

    /**
     * The certificate as PEM, followed by its private key (PKCS#8) when one was read.
     */
    public String getPEM() {
        String pem = getPublicPEM();
        // The key is appended only after a certificate that encoded; null from getPublicPEM stays
        // null.
        return privateKey == null || pem == null ? pem : pem + toPem("PRIVATE KEY", privateKey.getEncoded());
    }

    private static String toPem(String label, byte[] data) {
        // Lines wrap at 64 characters with bare newlines; e.g. 100 bytes give 136 Base64
        // characters in lines of 64, 64 and 8.
        return "-----BEGIN " + label + "-----\n" + Base64.getMimeEncoder(64, new byte[] { '\n' }).encodeToString(data)
                + "\n-----END " + label + "-----\n";
    }
}
