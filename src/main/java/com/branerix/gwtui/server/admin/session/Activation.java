package com.branerix.gwtui.server.admin.session;

/**
 * How a backend session is started (the activation of an environment). The secure one is reached
 * through single sign-on.
 */
public enum Activation {
    baanlogin,
    baanlogin_ssl,
    socketout;

    public boolean isSecure() {
        return this == baanlogin_ssl;
    }
}
