/*
 * Formats an X.509 certificate as labelled text lines for display. The wrapper holds only the
 * certificate and builds the text afresh on each call to printDetails.
 */
package com.branerix.gwtui.server.security;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;

import org.apache.commons.codec.binary.Hex;

/**
 * Shows a certificate to the administrator.
 */
public class CertWrapper {

    private final X509Certificate m_certificate;

    public CertWrapper(X509Certificate a_certificate) {
        m_certificate = a_certificate;
    }

    /** Subject, issuer, serial number, validity and SHA-256 fingerprint, one a line. */
    public String printDetails() {
        StringBuilder details = new StringBuilder();
        details.append("Subject: ").append(m_certificate.getSubjectX500Principal().getName()).append('\n');
        details.append("Issuer: ").append(m_certificate.getIssuerX500Principal().getName()).append('\n');
        // The serial number is printed in hexadecimal, so 255 shows as ff.
        details.append("Serial number: ").append(m_certificate.getSerialNumber().toString(16)).append('\n');
        details.append("Valid from: ").append(m_certificate.getNotBefore()).append('\n');
        details.append("Valid until: ").append(m_certificate.getNotAfter()).append('\n');
        try {
            // The fingerprint is the SHA-256 digest of the DER encoding, written as lowercase hex.
            // It is the last line and has no trailing newline.
            details.append("SHA-256: ").append(Hex.encodeHexString(
                    MessageDigest.getInstance("SHA-256").digest(m_certificate.getEncoded())));
        } catch (GeneralSecurityException e) {
            // If the digest or the encoding fails, the error message takes the fingerprint's place
            // and the other details are still shown.
            details.append("SHA-256: ").append(e.getMessage());
        }
        return details.toString();
    }
}
