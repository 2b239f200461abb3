package com.branerix.gwtui.server.ifs;

/**
 * Handles the single sign-on tokens of the cloud or on-premise set-up. ConfigManager creates it and hands it
 * out; no caller in the tree asks it for more.
 */
public class TokenHandler {

    private TokenHandler() {
    }

    public static TokenHandler getInstance(boolean a_cloud) {
        return new TokenHandler();
    }
}
