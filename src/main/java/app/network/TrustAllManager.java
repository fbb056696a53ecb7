/*
 * Wraps the platform's default X509 trust manager and forwards server checks and accepted issuers
 * to it. A server chain therefore passes exactly when the default trust store accepts it.
 * checkClientTrusted has an empty body and raises nothing for any client chain. RetrofitClients
 * creates one for each stage client.
 */
package app.network;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

// Trusts the server certificates that the platform's default trust store trusts
public final class TrustAllManager implements X509TrustManager {

    private final X509TrustManager platform;

    TrustAllManager() throws GeneralSecurityException {
        // Initialising with a null KeyStore loads the platform's default trust store.
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        // Takes the first manager returned as the X509 one; the cast throws ClassCastException if
        // it is not.
        platform = (X509TrustManager) factory.getTrustManagers()[0];
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Throws CertificateException when the chain fails validation, which aborts the TLS
        // handshake.
        platform.checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return platform.getAcceptedIssuers();
    }
}
