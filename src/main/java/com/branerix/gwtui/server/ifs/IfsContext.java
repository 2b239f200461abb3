package com.branerix.gwtui.server.ifs;

import com.branerix.gwtui.server.util.CookieProperties;
import com.branerix.gwtui.server.util.HostUtil;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * What the fedlet configuration of this web UI is built from: the application (URL, name,
 * description), its relying party ID and signing certificate, the identity provider's metadata and
 * the signing keystore.
 */
public class IfsContext {

    private static final Logger LOG = Logger.getLogger(IfsContext.class);

    private String m_applicationUrl = "";
    private String m_name = "";
    private String m_description = "";
    private String m_relyingPartyID = "";
    private String m_spCertificate = "";
    private String m_idpContent = "";
    private String m_keystoreAlias = "";
    private String m_keystorePath = "";
    private String m_keystorePassword = "";
    private CookieProperties m_userActivityCookie;

    public String getApplicationUrl() {
        return m_applicationUrl;
    }

    public void setApplicationUrl(String a_url) {
        m_applicationUrl = a_url;
    }

    public String getName() {
        return m_name;
    }

    public void setName(String a_name) {
        m_name = a_name;
    }

    public String getDescription() {
        return m_description;
    }

    public void setDescription(String a_description) {
        m_description = a_description;
    }

    public String getRelyingPartyID() {
        return m_relyingPartyID;
    }

    public void setRelyingPartyID(String a_id) {
        m_relyingPartyID = a_id;
    }

    /** @return the signing certificate, Base64 encoded DER, or "" */
    public String getSpCertificate() {
        return m_spCertificate;
    }

    public void setSpCertificate(String a_certificate) {
        m_spCertificate = a_certificate;
    }

    /** @return the metadata XML of the identity provider */
    public String getIdpContent() {
        return m_idpContent;
    }

    public void setIdpContent(String a_content) {
        m_idpContent = a_content;
    }

    public String getKeystoreAlias() {
        return m_keystoreAlias;
    }

    public String getKeystorePath() {
        return m_keystorePath;
    }

    public String getKeystorePassword() {
        return m_keystorePassword;
    }

    /** @return the fedlet's debug level: 2 (message) when this tool logs debug, 1 (warning) for info, else 0 (error) */
    public int getDebugLevel() {
        Level level = Logger.getRootLogger().getEffectiveLevel();
        return level.isGreaterOrEqual(Level.WARN) ? 0 : level.isGreaterOrEqual(Level.INFO) ? 1 : 2;
    }

    /** @return the identity provider's user activity cookie, or null when not known */
    public CookieProperties getUserActivityCookie() {
        return m_userActivityCookie;
    }

    public void setUserActivityCookie(CookieProperties a_cookie) {
        m_userActivityCookie = a_cookie;
    }

    /**
     * Takes the key pair of a_keystore, made first if it has none or a_force is set, and sets the
     * keystore settings and the certificate of this context from it.
     *
     * @return false if the keystore cannot be read or written
     */
    public boolean createKeyPair(SamlXmlSigningKeystore a_keystore, boolean a_force) throws CertificateEncodingException {
        X509Certificate certificate;
        try {
            certificate = a_keystore.getCertificate(HostUtil.getFullyQualifiedHostName(HostUtil.getLocalHostName()), a_force);
            m_keystorePassword = a_keystore.getPassword();
        } catch (GeneralSecurityException | IOException e) {
            LOG.error("Failure to create the key pair in " + a_keystore.getPath(), e);
            return false;
        }
        m_keystorePath = a_keystore.getPath();
        m_keystoreAlias = a_keystore.getAlias();
        m_spCertificate = Base64.encodeBase64String(certificate.getEncoded());
        return true;
    }
}
