// Stand-in for the strongSwan IKEv2 engine: the security provider of the "LocalCertificateStore" key store
// (certificates the app adds itself, e.g. its CA).
package org.strongswan.android.security;

import java.security.Provider;

@SuppressWarnings("deprecation")
public class LocalCertificateKeyStoreProvider extends Provider {
    public LocalCertificateKeyStoreProvider() {
        super("LocalCertificateKeyStoreProvider", 1.0, "KeyStore for local strongSwan certificates");
        put("KeyStore.LocalCertificateStore", LocalCertificateKeyStoreSpi.class.getName());
    }
}
