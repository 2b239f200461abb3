package com.branerix.gwtui.server.config;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Remembers, for a requested language, package and version, the help folder where the fallback
 * search last found a file, so that the next files of the same help are found directly.
 */
public class CachedHelpFallbacks {

    private final Map<String, File> m_folders = new HashMap<String, File>();

    public synchronized File get(String a_language, String a_package, String a_version) {
        return m_folders.get(key(a_language, a_package, a_version));
    }

    public synchronized void put(String a_language, String a_package, String a_version, File a_folder) {
        m_folders.put(key(a_language, a_package, a_version), a_folder);
    }

    private static String key(String a_language, String a_package, String a_version) {
        return a_language + "/" + a_package + "/" + a_version;
    }
}
