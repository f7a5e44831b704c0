package com.obrovio.webservice;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Connection settings shared by the SOAP (WebService) and REST (RestService) clients. They are
 * read when a connection or a REST client is built, so a change applies to the next one.
 */
public class Configuration {

    /**
     * Both timeouts default to 60 * 1000 ms = 60 s.
     */
    private static int sConnectionTimeout = 60 * 1000;

    private static int sReadTimeout = 60 * 1000;

    private static boolean sTrustAllCerts = false;

    /**
     * @param connectionTimeout milliseconds; 0 waits without limit
     */
    public static void setConnectionTimeout(int connectionTimeout) {
        // A negative value makes HttpURLConnection or OkHttp throw IllegalArgumentException when
        // the next connection or client is built.
        sConnectionTimeout = connectionTimeout;
    }

    public static int getConnectionTimeout() {
        return sConnectionTimeout;
    }

    /**
     * @param readTimeout milliseconds; 0 waits without limit
     */
    public static void setReadTimeout(int readTimeout) {
        sReadTimeout = readTimeout;
    }

    public static int getReadTimeout() {
        return sReadTimeout;
    }

    /**
     * When true, HTTPS connections accept any server certificate and host name.
     */
    public static void setTrustAllCerts(boolean trustAllCerts) {
        sTrustAllCerts = trustAllCerts;
    }

    public static boolean isTrustAllCerts() {
        return sTrustAllCerts;
    }

    /**
     * Trust manager used when trustAllCerts is set: it accepts every certificate chain.
     */
    static final X509TrustManager TRUST_ALL_MANAGER = new X509TrustManager() {
        // Returning without an exception accepts the chain, so every chain is accepted.
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // An empty array advertises no accepted issuers.
            return new X509Certificate[0];
        }
    };

    static final HostnameVerifier TRUST_ALL_HOSTS = (hostname, session) -> true;

    static SSLSocketFactory getTrustAllSocketFactory() throws GeneralSecurityException {
        SSLContext context = SSLContext.getInstance("TLS");
        // Null key managers: no client certificate is offered. Each call builds a new context.
        context.init(null, new TrustManager[]{TRUST_ALL_MANAGER}, new SecureRandom());
        return context.getSocketFactory();
    }
}
