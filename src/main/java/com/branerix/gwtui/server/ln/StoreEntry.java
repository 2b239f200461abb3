package com.branerix.gwtui.server.ln;

import java.security.cert.X509Certificate;
import java.util.Date;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * A trusted certificate of the truststore, under its alias.
 */
public class StoreEntry {

    private final String m_alias;
    private final X509Certificate m_certificate;

    public StoreEntry(String a_alias, X509Certificate a_certificate) {
        m_alias = a_alias;
        m_certificate = a_certificate;
    }

    public String getAlias() {
        return m_alias;
    }

    public X509Certificate getCertificate() {
        return m_certificate;
    }

    /** The host of the certificate: the common name (CN) of its subject, else the whole subject. */
    public String getHost() {
        String subject = m_certificate.getSubjectX500Principal().getName();
        try {
            for (Rdn rdn : new LdapName(subject).getRdns()) {
                if (rdn.getType().equalsIgnoreCase("CN")) {
                    return rdn.getValue().toString();
                }
            }
        } catch (InvalidNameException e) {
            // the subject as it is
        }
        return subject;
    }

    public Date getNotBefore() {
        return m_certificate.getNotBefore();
    }

    public Date getNotAfter() {
        return m_certificate.getNotAfter();
    }
}
