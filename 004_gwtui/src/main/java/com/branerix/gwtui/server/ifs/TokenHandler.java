package com.branerix.gwtui.server.ifs;

/**
 * Handles the single sign-on tokens. Minimal form, so that ConfigManager compiles.
 */
public class TokenHandler {

    private final boolean m_cloud;

    private TokenHandler(boolean a_cloud) {
        m_cloud = a_cloud;
    }

    public static TokenHandler getInstance(boolean a_cloud) {
        return new TokenHandler(a_cloud);
    }

    public boolean isCloud() {
        return m_cloud;
    }
}
