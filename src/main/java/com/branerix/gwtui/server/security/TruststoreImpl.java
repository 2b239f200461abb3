/*
 * Keeps trusted certificates in a PKCS12 file that is read afresh for every operation and
 * rewritten whole after each change. Reads and changes lock on the instance, so two changes cannot
 * interleave their load and save. The server's trust is refreshed after the lock is released, and
 * only after a successful save. A missing file counts as an empty store and is created by the
 * first change.
 */
package com.branerix.gwtui.server.security;

import com.branerix.gwtui.server.ln.KeystoreManager;
import com.branerix.gwtui.server.ln.StoreEntry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The truststore file (PKCS12) of trusted certificates. Each change is saved at once and the
 * server's trust refreshed (KeystoreManager.refreshTrust).
 */
public class TruststoreImpl {

    /** The outcome of a change of the truststore. */
    public static class Result {
        /**
         * True when the requested change was made.
         */
        private final boolean m_ok;

        Result(boolean a_ok) {
            m_ok = a_ok;
        }

        public boolean isOk() {
            return m_ok;
        }
    }

    private final File m_file;
    /**
     * The same password opens the file in load and protects it in save.
     */
    private final char[] m_password;

    public TruststoreImpl(File a_file, char[] a_password) {
        m_file = a_file;
        m_password = a_password;
    }

    /** The trusted certificates, by alias. */
    public synchronized List<StoreEntry> getAllEntries() {
        try {
            KeyStore store = load();
            List<String> aliases = Collections.list(store.aliases());
            // Aliases are sorted, so the list comes back in alphabetical order whatever order the
            // store enumerates them in.
            Collections.sort(aliases);
            List<StoreEntry> entries = new ArrayList<StoreEntry>();
            for (String alias : aliases) {
                Certificate certificate = store.getCertificate(alias);
                // Key entries and certificates that are not X.509 are left out of the list.
                if (store.isCertificateEntry(alias) && certificate instanceof X509Certificate) {
                    entries.add(new StoreEntry(alias, (X509Certificate) certificate));
                }
            }
            return entries;
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException("Cannot read the truststore " + m_file, e);
        }
    }

    /**
     * Trusts the certificate (DER or PEM) of a file, under the name of its host (made unique).
     *
     * @throws IllegalArgumentException if the file holds no X.509 certificate
     */
    public void importCertificate(File a_file) {
        X509Certificate certificate;
        // The file is parsed before the lock is taken, so a slow or failing read does not hold up
        // other truststore calls.
        try (InputStream in = new FileInputStream(a_file)) {
            certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalArgumentException("The file holds no certificate: " + e.getMessage(), e);
        }
        synchronized (this) {
            try {
                KeyStore store = load();
                // The StoreEntry is built without an alias only to read the certificate's host
                // name, which is lowercased before it is used as the alias base.
                String host = new StoreEntry(null, certificate).getHost().toLowerCase();
                String alias = host;
                // If the name is taken, a suffix counting up from 2 is added: with srv and srv-2
                // already present, the new alias becomes srv-3.
                for (int n = 2; store.containsAlias(alias); n++) {
                    alias = host + "-" + n;
                }
                store.setCertificateEntry(alias, certificate);
                save(store);
            } catch (GeneralSecurityException | IOException e) {
                throw new IllegalStateException("Cannot save the truststore " + m_file, e);
            }
        }
        // Runs outside the lock and only after the save succeeded, because any failure above has
        // already thrown.
        KeystoreManager.getInstance().refreshTrust();
    }

    /** Deletes an entry; the result is not ok if the truststore no longer holds it. */
    public Result deleteCaCertificate(StoreEntry a_entry) throws KeyStoreException {
        synchronized (this) {
            try {
                KeyStore store = load();
                // Another call may have removed the alias since the entry was listed; that case
                // gives a not-ok Result instead of an exception.
                if (!store.containsAlias(a_entry.getAlias())) {
                    return new Result(false);
                }
                store.deleteEntry(a_entry.getAlias());
                save(store);
            } catch (GeneralSecurityException | IOException e) {
                throw new KeyStoreException("Cannot change the truststore " + m_file, e);
            }
        }
        KeystoreManager.getInstance().refreshTrust();
        return new Result(true);
    }

    private KeyStore load() throws GeneralSecurityException, IOException {
        KeyStore store = KeyStore.getInstance("PKCS12");
        if (m_file.exists()) {
            try (InputStream in = new FileInputStream(m_file)) {
                store.load(in, m_password);
            }
        } else {
            // With no file yet, loading from null makes an empty store.
            store.load(null, m_password);
        }
        return store;
    }

    private void save(KeyStore a_store) throws GeneralSecurityException, IOException {
        // Replaces the whole file with the full store.
        try (OutputStream out = new FileOutputStream(m_file)) {
            a_store.store(out, m_password);
        }
    }
}
