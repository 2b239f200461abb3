package com.branerix.gwtui.server.erp;

/**
 * Keeps the system messages of the backend environments. ConfigManager creates it and hands it out; no caller in
 * the tree asks it for more.
 */
public class SystemMessageManager {
}
