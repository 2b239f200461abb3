package com.branerix.gwtui.server.login;

import com.branerix.gwtui.shared.URLParameters;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.LocaleUtils;
import org.apache.commons.lang.StringUtils;

/**
 * The language, locale and application key of a login request.
 */
public class Utils {

    /**
     * @return the language of the inforCurrentLanguage parameter (such as "nl-NL" or "nl_NL"), else
     *         the browser's language.
     */
    public static Locale getLocaleLanguage(HttpServletRequest a_request) {
        Locale locale = toLocale(a_request.getParameter(URLParameters.INFOR_LANGUAGE));
        return locale != null ? locale : a_request.getLocale();
    }

    /** @return the language as text, such as "en_US". */
    public static String getLanguageString(HttpServletRequest a_request) {
        return getLocaleLanguage(a_request).toString();
    }

    /**
     * @return the locale (for dates and numbers) of the inforCurrentLocale parameter, else the
     *         language.
     */
    public static Locale getLocaleLocale(HttpServletRequest a_request) {
        Locale locale = toLocale(a_request.getParameter(URLParameters.INFOR_LOCALE));
        return locale != null ? locale : getLocaleLanguage(a_request);
    }

    /**
     * @return the key under which the client keeps the application's data: the logical id or
     *         environment the application is started for, else "default".
     */
    public static String getApplicationKey(HttpServletRequest a_request) {
        String key = a_request.getParameter(URLParameters.LOGICAL_ID);
        if (StringUtils.isBlank(key)) {
            key = a_request.getParameter(URLParameters.STARTUP_ARGUMENT);
        }
        return StringUtils.isBlank(key) ? "default" : key;
    }

    private static Locale toLocale(String a_value) {
        if (StringUtils.isBlank(a_value)) {
            return null;
        }
        try {
            return LocaleUtils.toLocale(a_value.trim().replace('-', '_'));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
