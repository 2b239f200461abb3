package com.branerix.gwtui.server.login.authentication;

/**
 * The challenge of HTTP Digest authentication (RFC 2617): realm, nonce, opaque value and quality
 * of protection, as sent in the WWW-Authenticate header.
 */
public class DigestHeader {

    private final String m_realm;
    private final String m_nonce;
    private final String m_opaque;
    private final String m_qop;

    public DigestHeader(String a_realm, String a_nonce, String a_opaque, String a_qop) {
        m_realm = a_realm;
        m_nonce = a_nonce;
        m_opaque = a_opaque;
        m_qop = a_qop;
    }

    public String getRealm() {
        return m_realm;
    }

    public String getNonce() {
        return m_nonce;
    }

    public String getOpaque() {
        return m_opaque;
    }

    public String getQop() {
        return m_qop;
    }

    /** @return the value of the WWW-Authenticate header. */
    @Override
    public String toString() {
        return "Digest realm=\"" + m_realm + "\", qop=\"" + m_qop + "\", nonce=\"" + m_nonce + "\", opaque=\"" + m_opaque + "\"";
    }
}
