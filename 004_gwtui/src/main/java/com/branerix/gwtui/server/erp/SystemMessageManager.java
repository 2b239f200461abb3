package com.branerix.gwtui.server.erp;

/**
 * Keeps the system messages of the backend environments. Minimal form, so that ConfigManager
 * compiles.
 */
public class SystemMessageManager {
}
