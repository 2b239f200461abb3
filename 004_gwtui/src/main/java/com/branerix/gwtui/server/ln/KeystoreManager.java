package com.branerix.gwtui.server.ln;

/**
 * Manages the keystore and truststore of the configuration folder. Minimal form, so that
 * ConfigManager compiles: it knows the folder; trust handling is not written yet.
 */
public class KeystoreManager {

    private static final KeystoreManager INSTANCE = new KeystoreManager();

    private String m_baseDir;

    public static KeystoreManager getInstance() {
        return INSTANCE;
    }

    public void setBaseDir(String a_baseDir) {
        m_baseDir = a_baseDir;
    }

    public String getBaseDir() {
        return m_baseDir;
    }

    public void refreshTrust() {
    }
}
