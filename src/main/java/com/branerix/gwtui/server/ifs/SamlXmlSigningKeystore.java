/*
 * Manages a JKS keystore and its password file in the fedlet configuration folder. getPassword
 * reads or makes the password once and caches it. getCertificate uses that password to open the
 * keystore, or to start an empty one, and returns the existing key entry unless forced. Otherwise
 * it makes a self-signed 2048-bit RSA certificate, stores the keystore and writes the password
 * file.
 */
package com.branerix.gwtui.server.ifs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.bouncycastle.x509.X509V3CertificateGenerator;

/**
 * The keystore (keystore.jks) of the fedlet configuration folder that holds the key pair with which
 * this service provider signs its SAML messages. Its password is kept in .storepass beside it.
 */
public class SamlXmlSigningKeystore {

    private static final String ALIAS = "lnui";
    /**
     * Ten years of 365 days in milliseconds: 10*365*24*3600*1000 = 315,360,000,000. This is beyond
     * the int range, so the 10L keeps the arithmetic in long.
     */
    private static final long VALIDITY = 10L * 365 * 24 * 3600 * 1000;

    private final File m_file;
    private final File m_passwordFile;
    private String m_password;

    public SamlXmlSigningKeystore(File a_fedletConfDir) {
        m_file = new File(a_fedletConfDir, "keystore.jks");
        m_passwordFile = new File(a_fedletConfDir, ".storepass");
    }

    public String getPath() {
        return m_file.getAbsolutePath();
    }

    public String getAlias() {
        return ALIAS;
    }

    /** @return the password of an existing keystore, or a new random one. */
    public String getPassword() throws IOException {
        // The password is cached, so a new random one is made at most once per instance and is
        // then the one stored. If the keystore exists but .storepass does not, the read throws
        // IOException.
        if (m_password == null) {
            if (m_file.exists()) {
                m_password = FileUtils.readFileToString(m_passwordFile, "UTF-8").trim();
            } else {
                // 18 bytes encode to exactly 24 URL-safe Base64 characters, with no padding.
                byte[] random = new byte[18];
                new SecureRandom().nextBytes(random);
                m_password = Base64.encodeBase64URLSafeString(random);
            }
        }
        return m_password;
    }

    /**
     * @return the certificate of the key pair, which is made first (self-signed, for a_subject) if
     *         there is none or a_force is set
     */
    public X509Certificate getCertificate(String a_subject, boolean a_force) throws GeneralSecurityException, IOException {
        char[] password = getPassword().toCharArray();
        KeyStore keystore = KeyStore.getInstance("JKS");
        if (m_file.exists()) {
            try (InputStream in = new FileInputStream(m_file)) {
                keystore.load(in, password);
            }
        } else {
            // Loading from null gives an empty in-memory keystore; a KeyStore must be loaded
            // before any entry is read or set.
            keystore.load(null, null);
        }
        // The existing certificate is returned without writing anything to disk.
        if (!a_force && keystore.isKeyEntry(ALIAS)) {
            return (X509Certificate) keystore.getCertificate(ALIAS);
        }

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        X500Principal subject = new X500Principal("CN=" + a_subject);
        X509V3CertificateGenerator certificateGenerator = new X509V3CertificateGenerator();
        certificateGenerator.setSerialNumber(BigInteger.valueOf(System.currentTimeMillis()));
        certificateGenerator.setIssuerDN(subject);
        certificateGenerator.setSubjectDN(subject);
        certificateGenerator.setNotBefore(new Date());
        certificateGenerator.setNotAfter(new Date(System.currentTimeMillis() + VALIDITY));
        certificateGenerator.setPublicKey(pair.getPublic());
        certificateGenerator.setSignatureAlgorithm("SHA256withRSA");
        X509Certificate certificate = certificateGenerator.generate(pair.getPrivate());

        keystore.setKeyEntry(ALIAS, pair.getPrivate(), password, new Certificate[] {certificate});
        // The keystore file is overwritten, replacing any entry under the alias.
        FileUtils.forceMkdir(m_file.getParentFile());
        try (OutputStream out = new FileOutputStream(m_file)) {
            keystore.store(out, password);
        }
        // m_password is non-null here because getPassword ran above. Writing it after the keystore
        // means the next getPassword, which now finds keystore.jks, reads this same password.
        FileUtils.writeStringToFile(m_passwordFile, m_password, "UTF-8");
        return certificate;
    }
}
