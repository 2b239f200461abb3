package com.branerix.gwtui.server.ln;

import com.branerix.gwtui.server.security.TruststoreImpl;

import java.io.File;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;

/**
 * Manages the truststore of the configuration folder (truststore.p12): the certificates, such as
 * those of backend or identity servers, that the connections this server makes trust besides the
 * certificate authorities of the Java runtime.
 */
public class KeystoreManager {

    private static final Logger LOG = ESAPI.getLogger(KeystoreManager.class);

    private static final KeystoreManager INSTANCE = new KeystoreManager();

    private static final String TRUSTSTORE = "truststore.p12";

    /** The truststore holds only public certificates: its password guards only its integrity. */
    private static final char[] TRUSTSTORE_PASSWORD = "changeit".toCharArray();

    private String m_baseDir;
    private TruststoreImpl m_truststore;

    public static KeystoreManager getInstance() {
        return INSTANCE;
    }

    public synchronized void setBaseDir(String a_baseDir) {
        m_baseDir = a_baseDir;
        m_truststore = new TruststoreImpl(new File(a_baseDir, TRUSTSTORE), TRUSTSTORE_PASSWORD);
    }

    public String getBaseDir() {
        return m_baseDir;
    }

    public synchronized TruststoreImpl getTruststoreImpl() {
        return m_truststore;
    }

    /**
     * Makes the default SSL context of this server trust the Java runtime's certificate
     * authorities and the certificates of the truststore.
     */
    public void refreshTrust() {
        try {
            TrustManagerFactory runtime = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            runtime.init((KeyStore) null);
            KeyStore trusted = KeyStore.getInstance("PKCS12");
            trusted.load(null, null);
            int n = 0;
            for (X509Certificate certificate : ((X509TrustManager) runtime.getTrustManagers()[0]).getAcceptedIssuers()) {
                trusted.setCertificateEntry("runtime-" + n++, certificate);
            }
            for (StoreEntry entry : getTruststoreImpl().getAllEntries()) {
                trusted.setCertificateEntry(entry.getAlias(), entry.getCertificate());
            }
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init(trusted);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, factory.getTrustManagers(), null);
            SSLContext.setDefault(context);
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        } catch (GeneralSecurityException | java.io.IOException e) {
            LOG.error(Logger.EVENT_FAILURE, "Failed to refresh the trusted certificates", e);
        }
    }
}
