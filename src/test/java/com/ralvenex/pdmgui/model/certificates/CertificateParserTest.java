package com.ralvenex.pdmgui.model.certificates;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CertificateParserTest {

    static final char[] PASSWORD = "secret12".toCharArray();

    @TempDir
    static Path dir;
    static File p12;
    static File der;

    static void keytool(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        System.arraycopy(args, 0, command, 1, args.length);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        assertEquals(0, process.waitFor(), output);
    }

    /** A self-signed certificate with its key in a PKCS12 store, and the certificate alone (DER). */
    @BeforeAll
    static void generate() throws Exception {
        p12 = dir.resolve("device.p12").toFile();
        der = dir.resolve("device.cer").toFile();
        keytool("-genkeypair", "-alias", "device", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname",
                "CN=Test Device,O=Example", "-storetype", "PKCS12", "-keystore", p12.getPath(), "-storepass", new String(PASSWORD));
        keytool("-exportcert", "-alias", "device", "-keystore", p12.getPath(), "-storepass", new String(PASSWORD), "-file",
                der.getPath());
    }

    @Test
    void readsPkcs12AndGivesPem() {
        CertificateParser parser = new CertificateParser();
        assertTrue(parser.parsePKCS12(p12, PASSWORD));
        assertTrue(parser.getSubjectName().startsWith("CN=Test Device"));
        assertFalse(parser.hasCertificatechain());
        String publicPem = parser.getPublicPEM();
        String pem = parser.getPEM();
        assertTrue(pem.startsWith(publicPem) && pem.contains("-----BEGIN PRIVATE KEY-----"));
        assertFalse(publicPem.contains("PRIVATE KEY"));

        // the stored PEM (certificate and key) reads back as the certificate alone
        CertificateParser stored = new CertificateParser();
        assertTrue(stored.parsePKCS7(pem));
        assertEquals(publicPem, stored.getPublicPEM());

        Certificate slot = new Certificate("Certificate", true, true, Certificate.eCertType.applicationCert);
        slot.setCertificate(pem);
        assertEquals(parser.getSubjectName(), slot.getDisplayValue());
        assertEquals(publicPem, slot.getPublicCertificate());
        assertEquals("application", slot.getTypeAsString());
    }

    @Test
    void readsCertificateFile() {
        CertificateParser parser = new CertificateParser();
        assertTrue(parser.parsePKCS7(der));
        assertTrue(parser.getSubjectName().startsWith("CN=Test Device"));
    }

    @Test
    void rejectsWrongPasswordAndNonCertificates() throws Exception {
        CertificateParser parser = new CertificateParser();
        assertFalse(parser.parsePKCS12(p12, "wrong".toCharArray()));
        assertFalse(parser.parsePKCS7(p12));
        assertFalse(parser.parsePKCS7("-----BEGIN CERTIFICATE-----\nbm90IGEgY2VydGlmaWNhdGU=\n-----END CERTIFICATE-----\n"));
        File text = dir.resolve("notes.txt").toFile();
        Files.writeString(text.toPath(), "not a certificate");
        assertFalse(parser.parsePKCS7(text));
    }
}
