package com.branerix.gwtui.server.config;

import java.io.File;
import java.math.BigInteger;
import java.util.Arrays;

/**
 * Finds the help file for a request in a help folder laid out as
 * {@code <base>/<language>/<package>/<version>/<file>}. When the file is not there, the languages
 * and packages of the fallbacks are tried in turn, each in the requested version or else in its
 * highest version.
 */
public class HelpProcessor {

    private final CachedHelpFallbacks m_cache;
    private final HelpFallbacks m_fallbacks;
    private final File m_baseDir;

    public HelpProcessor(CachedHelpFallbacks a_cache, HelpFallbacks a_fallbacks, String a_baseDir) {
        m_cache = a_cache;
        m_fallbacks = a_fallbacks;
        m_baseDir = new File(a_baseDir);
    }

    /**
     * @return the help file, or null if no fallback has it.
     */
    public File processHelpRequest(String a_language, String a_package, String a_version, String a_file) {
        File cached = m_cache.get(a_language, a_package, a_version);
        if (cached != null && new File(cached, a_file).isFile()) {
            return new File(cached, a_file);
        }
        for (String language : m_fallbacks.getLanguages(a_language)) {
            for (String packageName : m_fallbacks.getPackages(a_package)) {
                File packageDir = new File(new File(m_baseDir, language), packageName);
                File versionDir = new File(packageDir, a_version);
                if (!new File(versionDir, a_file).isFile()) {
                    versionDir = getHighestVersion(packageDir);
                }
                if (versionDir != null && new File(versionDir, a_file).isFile()) {
                    m_cache.put(a_language, a_package, a_version, versionDir);
                    return new File(versionDir, a_file);
                }
            }
        }
        return null;
    }

    private static File getHighestVersion(File a_packageDir) {
        File[] versions = a_packageDir.listFiles(File::isDirectory);
        if (versions == null || versions.length == 0) {
            return null;
        }
        Arrays.sort(versions, (a, b) -> compareVersions(a.getName(), b.getName()));
        return versions[versions.length - 1];
    }

    /**
     * Compares version numbers part by part (split at dots), numerically where both parts are
     * numbers, so 10.0 is above 9.0.
     */
    private static int compareVersions(String a_first, String a_second) {
        String[] first = a_first.split("\\.");
        String[] second = a_second.split("\\.");
        for (int i = 0; i < Math.min(first.length, second.length); i++) {
            int result = first[i].matches("\\d+") && second[i].matches("\\d+")
                    ? new BigInteger(first[i]).compareTo(new BigInteger(second[i])) : first[i].compareTo(second[i]);
            if (result != 0) {
                return result;
            }
        }
        return first.length - second.length;
    }
}
