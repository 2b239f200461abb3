package com.branerix.gwtui.server;

/**
 * How the users of the web UI are authenticated: by the backend with user name and password, or
 * by a single sign-on service (AD FS or Windows integrated authentication).
 */
public enum AuthenticationType {
    BACKEND,
    SSO_ADFS,
    SSO_IWA;

    /**
     * A secure (single sign-on) type authenticates the user before the backend is contacted.
     */
    public boolean isSecure() {
        return this != BACKEND;
    }
}
