/*
 * Stand-in for the Windows-MY KeyStore of Windows' SunMSCAPI provider (see README, "Stand-ins"):
 * lists, read-only, the certificates of the PEM file named by the environment variable MY_STORE,
 * one unique alias a certificate. Registered by stubs/java.security.
 */
package stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

public final class WindowsMyProvider extends Provider {

    public WindowsMyProvider() {
        super("WindowsMyStandIn", "1.0", "Windows-MY KeyStore over the PEM file named by MY_STORE");
        put("KeyStore.Windows-MY", MyStore.class.getName());
    }

    public static final class MyStore extends KeyStoreSpi {

        private final Map<String, X509Certificate> certificates = new LinkedHashMap<>();

        /** Reads the MY store anew; unset or missing means an empty store. */
        @Override
        public void engineLoad(InputStream stream, char[] password) throws IOException, CertificateException {
            certificates.clear();
            String path = System.getenv("MY_STORE");
            if (path == null || !new File(path).isFile()) return;
            try (InputStream in = new FileInputStream(path)) {
                for (Certificate certificate : CertificateFactory.getInstance("X.509").generateCertificates(in)) {
                    X509Certificate cert = (X509Certificate) certificate;
                    String subject = cert.getSubjectX500Principal().getName();
                    String alias = subject;
                    for (int n = 2; certificates.containsKey(alias); n++) alias = subject + " (" + n + ")";
                    certificates.put(alias, cert);
                }
            }
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return certificates.get(alias);
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Certificate cert = certificates.get(alias);
            return cert == null ? null : new Certificate[]{cert};
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            for (Map.Entry<String, X509Certificate> entry : certificates.entrySet())
                if (entry.getValue().equals(cert)) return entry.getKey();
            return null;
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(new ArrayList<>(certificates.keySet()));
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return certificates.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return certificates.size();
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return certificates.containsKey(alias);
        }

        /** The store file holds no private keys. */
        @Override
        public boolean engineIsKeyEntry(String alias) {
            // Always false here, whereas SunMSCAPI's Windows-MY reports a key entry for a
            // certificate that has a private key in the store.
            return false;
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            // Always null here, whereas SunMSCAPI returns the private key of a key entry.
            return null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("Windows-MY stand-in is read-only");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("Windows-MY stand-in is read-only");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            // Throws here, whereas SunMSCAPI's Windows-MY writes the certificate into the Windows
            // store.
            throw new KeyStoreException("Windows-MY stand-in is read-only");
        }

        @Override
        public void engineDeleteEntry(String alias) throws KeyStoreException {
            throw new KeyStoreException("Windows-MY stand-in is read-only");
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) throws IOException {
            throw new IOException("Windows-MY stand-in is read-only");
        }
    }
}
