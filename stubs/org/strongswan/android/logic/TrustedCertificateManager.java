// Stand-in for the strongSwan IKEv2 engine: the trusted CA certificates, loaded from the "LocalCertificateStore"
// key store (the stand-in has no system store to add).
package org.strongswan.android.logic;

import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class TrustedCertificateManager {
    private static final TrustedCertificateManager instance = new TrustedCertificateManager();
    private final Map<String, Certificate> certificates = new LinkedHashMap<>();
    private boolean loaded;

    public static TrustedCertificateManager getInstance() {
        return instance;
    }

    /** Resets: the next load() reads the store again. */
    public synchronized void g() {
        loaded = false;
    }

    public synchronized TrustedCertificateManager load() {
        if (!loaded) {
            certificates.clear();
            try {
                KeyStore store = KeyStore.getInstance("LocalCertificateStore");
                store.load(null, null);
                for (String alias : Collections.list(store.aliases())) {
                    certificates.put(alias, store.getCertificate(alias));
                }
                loaded = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return this;
    }
}
