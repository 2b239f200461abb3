package com.branerix.gwtui.server;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Resolves label codes to texts from I18NLabels.properties (or the file of the locale's
 * language, such as I18NLabels_nl.properties). An unknown code resolves to the code itself.
 */
public class LabelResolver {

    private static final String BUNDLE = "com.branerix.gwtui.server.I18NLabels";

    private final Locale m_locale;
    private final ResourceBundle m_bundle;

    public LabelResolver(Locale a_locale) {
        m_locale = a_locale != null ? a_locale : Locale.ENGLISH;
        m_bundle = ResourceBundle.getBundle(BUNDLE, m_locale);
    }

    /**
     * @param a_code label code
     * @param a_parameters values for the {0}, {1}... placeholders of the text
     * @return the text in the resolver's language
     */
    public String getText(String a_code, Object... a_parameters) {
        String text;
        try {
            text = m_bundle.getString(a_code);
        } catch (MissingResourceException e) {
            return a_code;
        }
        if (a_parameters == null || a_parameters.length == 0) {
            return text;
        }
        return new MessageFormat(text, m_locale).format(a_parameters);
    }
}
