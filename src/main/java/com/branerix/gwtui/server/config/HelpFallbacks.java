package com.branerix.gwtui.server.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Where help is looked for when the requested language or package has none: a language falls
 * back to its base language ("nl_BE" to "nl") and then to the configured language; a package
 * falls back along the configured package fallbacks.
 */
public class HelpFallbacks {

    private String m_language = "en";
    private Map<String, String> m_packages = new HashMap<String, String>();

    public synchronized void update(HelpSettings a_settings) {
        m_language = a_settings.getFallbackLanguage();
        m_packages = new HashMap<String, String>(a_settings.getPackageFallbacks());
    }

    /** @return a_language first, then its fallbacks, each once. */
    public synchronized List<String> getLanguages(String a_language) {
        List<String> languages = new ArrayList<String>();
        languages.add(a_language);
        int separator = a_language.indexOf('_');
        if (separator > 0) {
            addOnce(languages, a_language.substring(0, separator));
        }
        addOnce(languages, m_language);
        return languages;
    }

    /** @return a_package first, then its fallbacks, each once. */
    public synchronized List<String> getPackages(String a_package) {
        List<String> packages = new ArrayList<String>();
        for (String name = a_package; name != null && !packages.contains(name); name = m_packages.get(name)) {
            packages.add(name);
        }
        return packages;
    }

    private static void addOnce(List<String> a_list, String a_value) {
        if (a_value != null && !a_value.isEmpty() && !a_list.contains(a_value)) {
            a_list.add(a_value);
        }
    }
}
