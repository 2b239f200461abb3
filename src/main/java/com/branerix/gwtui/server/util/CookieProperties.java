/*
 * Immutable pair of a cookie's name and domain; both are set once by the constructor and are only
 * read afterwards.
 */
package com.branerix.gwtui.server.util;

/**
 * The name and domain of a cookie.
 */
public class CookieProperties {

    private final String m_name;
    private final String m_domain;

    public CookieProperties(String a_name, String a_domain) {
        m_name = a_name;
        m_domain = a_domain;
    }

    public String getName() {
        return m_name;
    }

    public String getDomain() {
        return m_domain;
    }
}
