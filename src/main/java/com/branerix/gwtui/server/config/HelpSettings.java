package com.branerix.gwtui.server.config;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration.HierarchicalConfiguration;

/**
 * The help section of webuiProperties.xml: the language whose help is shown when none is found in
 * the requested language, and for a package the package whose help stands in for it, as in
 * {@code <help><language>en</language><package name="tt" fallback="tc"/></help>}.
 */
public class HelpSettings {

    private static final String KEY_LANGUAGE = "help/language";
    private static final String KEY_PACKAGE = "help/package";

    private final HierarchicalConfiguration m_config;

    public HelpSettings(HierarchicalConfiguration a_config) {
        m_config = a_config;
    }

    /** "en" when not set. */
    public String getFallbackLanguage() {
        return m_config.getString(KEY_LANGUAGE, "en");
    }

    /** @return package name to fallback package name, in file order. */
    public Map<String, String> getPackageFallbacks() {
        Map<String, String> fallbacks = new LinkedHashMap<String, String>();
        List<HierarchicalConfiguration> packages = m_config.configurationsAt(KEY_PACKAGE);
        for (HierarchicalConfiguration node : packages) {
            fallbacks.put(node.getString("@name"), node.getString("@fallback"));
        }
        return fallbacks;
    }
}
