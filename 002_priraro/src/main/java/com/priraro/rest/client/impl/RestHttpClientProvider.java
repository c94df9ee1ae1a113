/*
 * Builds and owns one Apache HTTP client set up from an HttpClientConfigBean. configure creates
 * the connection parameters, a scheme registry with http and, when setup succeeds, https, a
 * thread-safe connection manager and optional clear-text credentials. execute then sends requests
 * through that client until close shuts it down. The https socket factory depends on the
 * configured SSL type: one limited to anonymous cipher suites, one that accepts any server chain,
 * or the library factory built from stores read from the file system's data directory.
 */
package com.priraro.rest.client.impl;

import com.priraro.common.PlatformRuntimeException;
import com.priraro.connection.HttpClientConfigBean;
import com.priraro.io.FileInfo;
import com.priraro.io.FileSystem;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Helper class to configure and manage an HTTP client
 *
 */
@Singleton
public class RestHttpClientProvider implements Closeable {
    /**
     * The credential type for clear-text credentials.
     */
    public static final String CLEAR_TEXT_CREDENTIAL_TYPE = "cleartext";

    /**
     * Inject the FileSystem dependency so we can access TrustStore and KeyStore.
     */
    @Inject
    protected FileSystem fs;

    /**
     * HTTP client configuration.
     */
    private HttpClientConfigBean cfg;

    /**
     * The configured apache client.
     */
    private DefaultHttpClient client;

    /**
     * Lazily initialized SSL constants.
     */
    public static final class LAZY_SSL {
        /**
         * Handed to setEnabledCipherSuites by AnonymousSslSocketFactory, so its sockets offer only
         * the suites in this array.
         */
        public static final String[] ANONYMOUS_CIPHERS = {"TLS_DH_anon_WITH_AES_128_CBC_SHA"};
    }

    /**
     * Configure this bean. Call at start.
     *
     * @param rawCfg
     *         HTTP client configuration
     */
    public synchronized void configure(HttpClientConfigBean rawCfg) {
        // configure needs a config and may run only while no client exists; because close sets
        // client back to null, close followed by configure passes these checks.
        assert null != rawCfg;
        assert null == client;

        // cfg is stored first because registerSecureHttp and registerSecureSocketFactory read it,
        // and getConfig and isSecure return values from it later.
        cfg = rawCfg;

        HttpParams params = new BasicHttpParams();
        // The one configured value sets both the connect timeout and the socket read timeout,
        // converted to milliseconds; for example 30 gives 30000 ms for each. When it is null, both
        // keep the library defaults.
        Integer timeout = cfg.getConnectionTimeoutInSecs();
        if (null != timeout) {
            // Note: timeout is in seconds
            HttpConnectionParams.setConnectionTimeout(params, timeout * 1000);
            HttpConnectionParams.setSoTimeout(params, timeout * 1000);
        }

        // Caps the total connections pooled by the connection manager built below; null leaves the
        // library default.
        Integer maxConn = cfg.getMaxConnections();
        if (null != maxConn) {
            ConnManagerParams.setMaxTotalConnections(params, maxConn);
        }

        final SchemeRegistry schemeRegistry = new SchemeRegistry();

        // The configured port becomes this scheme's default port, used when a request's host gives
        // no port; https is registered later with the same port.
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), cfg.getPort()));

        // Any Throwable from SSL setup is caught here, so configure still finishes and the client
        // has only the http scheme.
        try {
            registerSecureHttp(schemeRegistry);
        } catch (Throwable t) {
            // Failure to set up secure http is logged, not rethrown.
            t.printStackTrace();
            AbstractRestLikeConnectionService.LAZY.LOG.sslMayNotBeAvailable(t);
        }


        // The manager and the client share the same params; client is assigned only at this point,
        // so isReady reports true only once the client exists.
        ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
        client = new DefaultHttpClient(cm, params);
        // Credentials are set only when a credential is present and the type equals "cleartext"
        // exactly, case-sensitively. They apply to any host and any port; otherwise no credentials
        // are registered.
        if ((null != cfg.getCredential()) && CLEAR_TEXT_CREDENTIAL_TYPE.equals(cfg.getCredentialType())) {
            String password = cfg.getCredential();
            UsernamePasswordCredentials unp = new UsernamePasswordCredentials(cfg.getUsername(), password);
            client.getCredentialsProvider().setCredentials(
                    new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT),
                    unp);
        }
    }

    /**
     * Get the HTTP client configuration.
     *
     * @return the HTTP client configuration
     */
    public HttpClientConfigBean getConfig() {
        return cfg;
    }


    /**
     * Check to see if the client is ready.
     *
     * @return true if ready.
     */
    public boolean isReady() {
        // True from the end of configure until close.
        return (null != client);
    }


    /**
     * Check to see if the client is secure.
     *
     * @return true if the client is secure.
     */
    public boolean isSecure() {
        // Reads only the configured protocol, case-insensitively, and not whether https
        // registration succeeded; cfg must already be set by configure.
        return "https".equalsIgnoreCase(cfg.getProtocol());
    }


    /**
     * Picks the https socket factory. "anonymous" and "trust_all_certs" are matched exactly and
     * case-sensitively; any other value, including null, takes the store-based path. Security and
     * I/O exceptions are logged here and leave https unregistered, while other exceptions reach
     * configure's catch.
     */
    private void registerSecureHttp(final SchemeRegistry schemeRegistry) {
        SSLSocketFactory sslsf = null;

        try {
            String sslType = cfg.getSslType();
            if ("anonymous".equals(sslType)) {
                sslsf = new AnonymousSslSocketFactory();
            } else if ("trust_all_certs".equals(sslType)) {
                sslsf = new GullibleSslSocketFactory();
            } else {
                if (null != cfg.getTrustStorePath()) {
                    // If assertions are off and the password is null, toCharArray throws a
                    // NullPointerException, which is caught by configure's Throwable handler.
                    assert null != cfg.getTrustStorePassword() : "Password for TrustStore is missing";
                    final KeyStore trustStore = //
                            loadKeyStore(cfg.getTrustStorePath(), cfg.getTrustStorePassword().toCharArray(),
                                    "Trust Store");

                    if (null != cfg.getKeyStorePath()) {
                        assert null != cfg.getKeyStorePassword() : "Password for KeyStore is missing";
                        final KeyStore keyStore =//
                                loadKeyStore(cfg.getKeyStorePath(), cfg.getKeyStorePassword().toCharArray(),
                                        "Key Store");

                        // With both stores, the factory gets the key store, the key store password
                        // (also used to recover its private keys) and the trust store, so the
                        // client can present its own certificate.
                        sslsf = new SSLSocketFactory(keyStore, cfg.getKeyStorePassword(), trustStore);
                    } else {
                        sslsf = new SSLSocketFactory(trustStore);
                    }
                } else {
                    // With no trust store path, all-null arguments leave the JVM default key and
                    // trust managers in use.
                    sslsf = new SSLSocketFactory(null, null, null);
                }

                // The hostname verifier is set only on this store-based branch. Names match
                // case-insensitively, so "strict_hostname_verifier" selects STRICT, while null or
                // an unrecognised name falls back to BROWSER_COMPATIBLE.
                if (null == cfg.getHostNameVerifier()) {
                    sslsf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
                } else {
                    if (cfg.getHostNameVerifier().equalsIgnoreCase("STRICT_HOSTNAME_VERIFIER")) {
                        sslsf.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
                    } else if (cfg.getHostNameVerifier().equalsIgnoreCase("BROWSER_COMPATIBLE_HOSTNAME_VERIFIER")) {
                        sslsf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
                    } else if (cfg.getHostNameVerifier().equalsIgnoreCase("ALLOW_ALL_HOSTNAME_VERIFIER")) {
                        sslsf.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
                    } else {
                        // default to BROWSER_COMPATIBLE_HOSTNAME_VERIFIER.
                        sslsf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
                    }
                }
            }
            // Every branch above assigns sslsf, so once reached this check is always true and
            // https gets registered.
            if (null != sslsf) {
                registerSecureSocketFactory(schemeRegistry, sslsf);
            }
        } catch (GeneralSecurityException gse) {
            AbstractRestLikeConnectionService.LAZY.LOG.exceptionInHttpsRegistration(gse);
        } catch (IOException e) {
            AbstractRestLikeConnectionService.LAZY.LOG.exceptionInHttpsRegistration(e);
        }
    }

    /**
     * Reads a keystore of the JVM default type from a path relative to fs's data directory, so fs
     * must be injected first. Any IOException from opening or loading, including one from a wrong
     * password, is turned into a FileNotFoundException naming msg and the path, with the original
     * as cause. The stream is closed in finally whether or not load succeeds.
     */
    private KeyStore loadKeyStore(String filePath, char[] password, String msg)
            throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        FileInfo dataDir = fs.getDataDirectory();
        InputStream is = null;
        try {
            is = dataDir.getFile(filePath).openStream();
            store.load(is, password);
        } catch (IOException e) {
            // The cast is needed because initCause returns Throwable.
            throw (IOException)new FileNotFoundException("Could not find " + msg + " file at " + filePath).initCause(e);
        } finally {
            if (null != is) {
                is.close();
            }
        }
        return store;
    }

    private void registerSecureSocketFactory(final SchemeRegistry schemeRegistry, SSLSocketFactory sslSocketFactory) {
        // https uses the same default port as http, taken from cfg.
        final Scheme httpsScheme = new Scheme("https", sslSocketFactory, cfg.getPort());
        schemeRegistry.register(httpsScheme);
    }

    /**
     * Get the Apache HTTP client.
     *
     * @return the Apache HTTP client
     */
    DefaultHttpClient getClient() {
        // Package-private; returns null before configure or after close.
        return client;
    }

    /**
     * Closes this HTTP provider.
     */
    @Override
    public synchronized void close() {
        // Does nothing before configure or on a second call. Shutdown releases the pooled
        // connections and clearing the cookie store drops session cookies. Resetting client lets
        // configure run again and makes isReady false.
        if (null != client) {
            // Shut down the connection manager
            client.getConnectionManager().shutdown();
            // clear cached cookies...
            if (null != client.getCookieStore()) {
                client.getCookieStore().clear();
            }
            client = null;
        }
    }

    /**
     * Executes the request against the host.
     *
     * @param host
     *         the host
     * @param msg
     *         the request
     *
     * @return the HTTP response
     *
     * @throws IOException
     *         if an IO error occurred
     * @throws ClientProtocolException
     *         if a protocol error occurred
     */
    public HttpResponse execute(HttpHost host, HttpRequest msg)
            throws ClientProtocolException, IOException {
        // Not synchronized and uses whichever client is current, so configure must have run and
        // close must not have.
        return client.execute(host, msg);
    }

    /**
     * Anonymous SSL Socket factory with no hostname verification.
     */
    static class AnonymousSslSocketFactory extends SSLSocketFactory {
        /**
         * Created on first use by getSslContext and shared by both createSocket overloads.
         */
        private SSLContext sslContext;

        /**
         * Restricts an already-created SSLSocket to the anonymous suites before the parent
         * connects it; a non-SSL socket is passed on unchanged.
         */
        @Override
        public Socket connectSocket(Socket socket, String host,
                                    int port, InetAddress localAddress, int localPort, HttpParams params)
                throws IOException, UnknownHostException, ConnectTimeoutException {
            if (socket instanceof SSLSocket) {
                ((SSLSocket)socket).setEnabledCipherSuites(LAZY_SSL.ANONYMOUS_CIPHERS);
            }
            return super.connectSocket(socket, host, port, localAddress, localPort, params);
        }

        /**
         * Layers TLS over an existing socket using this class's own context rather than the
         * parent's, then restricts its suites. Any failure, including an IOException, is rethrown
         * wrapped in PlatformRuntimeException.
         */
        @Override
        public Socket createSocket(final Socket socket, final String host, final int port, final boolean autoClose)
                throws IOException, UnknownHostException {
            try {
                final SSLSocket sslSocket = (SSLSocket)getSslContext().getSocketFactory()
                        .createSocket(socket, host, port, autoClose);
                sslSocket.setEnabledCipherSuites(LAZY_SSL.ANONYMOUS_CIPHERS);
                return sslSocket;
            } catch (Exception e) {
                throw new PlatformRuntimeException(e);
            }
        }

        public AnonymousSslSocketFactory()
                throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
            // The parent is built with all-null stores; each of the three void checks returns
            // without throwing and the boolean check returns true, so any host name is accepted.
            super(null, null, null);
            // Disable host name verification.
            X509HostnameVerifier doNothingVerifier = new X509HostnameVerifier() {
                public void verify(String host, SSLSocket ssl) throws IOException {
                }

                public void verify(String host, X509Certificate cert) throws SSLException {
                }

                public void verify(String host, String[] cns, String[] subjectAlts) throws SSLException {
                }

                public boolean verify(String s, SSLSession sslSession) {
                    return true;
                }
            };
            setHostnameVerifier(doNothingVerifier);
        }

        /**
         * Unconnected socket from this class's own context; connectSocket later limits its cipher
         * suites.
         */
        @Override
        public Socket createSocket() throws IOException {
            try {
                return getSslContext().getSocketFactory().createSocket();
            } catch (Exception e) {
                throw new PlatformRuntimeException(e);
            }
        }

        /**
         * TLS context initialised with the default key managers, trust managers and random source.
         */
        private static SSLContext createContext() throws Exception {
            final SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, null, null);
            return context;
        }

        /**
         * The first call builds and caches the context. The method is not synchronized, so
         * concurrent first calls may each build one and the last assignment is kept.
         */
        private SSLContext getSslContext()
                throws Exception {
            if (sslContext == null) {
                sslContext = createContext();
            }
            return sslContext;
        }
    }

    /**
     * Gullible SSL Socket factory that trusts everything.
     */
    static class GullibleSslSocketFactory extends SSLSocketFactory {
        /**
         * Context built lazily whose trust manager accepts every certificate chain.
         */
        private SSLContext sslContext;

        /**
         * Unlike AnonymousSslSocketFactory, it neither restricts cipher suites nor overrides
         * connectSocket, so the context's default suites apply.
         */
        @Override
        public Socket createSocket(final Socket socket, final String host, final int port, final boolean autoClose)
                throws IOException, UnknownHostException {
            try {
                final SSLSocket sslSocket = (SSLSocket)getSslContext().getSocketFactory()
                        .createSocket(socket, host, port, autoClose);
                return sslSocket;
            } catch (Exception e) {
                throw new PlatformRuntimeException(e);
            }
        }

        public GullibleSslSocketFactory()
                throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
            // Each verify method returns without throwing or returns true, so neither the
            // certificate chain nor the host name is checked.
            super(null, null, null);
            // Disable host name verification, since we're trusting everything.
            X509HostnameVerifier doNothingVerifier = new X509HostnameVerifier() {
                public void verify(String host, SSLSocket ssl) throws IOException {
                }

                public void verify(String host, X509Certificate cert) throws SSLException {
                }

                public void verify(String host, String[] cns, String[] subjectAlts) throws SSLException {
                }

                public boolean verify(String s, SSLSession sslSession) {
                    return true;
                }
            };
            setHostnameVerifier(doNothingVerifier);
        }

        /**
         * Unconnected socket from the accept-all context, so later handshakes on it skip chain
         * checks too.
         */
        @Override
        public Socket createSocket() throws IOException {
            try {
                return getSslContext().getSocketFactory().createSocket();
            } catch (Exception e) {
                throw new PlatformRuntimeException(e);
            }
        }

        /**
         * Both check methods return without throwing, so any client or server chain is accepted;
         * getAcceptedIssuers returns an empty array rather than null.
         */
        private static SSLContext createContext() throws Exception {
            final SSLContext context = SSLContext.getInstance("TLS");
            final TrustManager[] trustManager = new TrustManager[]{
                    new X509TrustManager() {
                        @Override
                        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                        }

                        @Override
                        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                        }

                        @Override
                        public X509Certificate[] getAcceptedIssuers() {
                            return new X509Certificate[0];
                        }
                    }
            };
            // Default key managers and random source, with the accept-all trust manager in place
            // of the JVM default.
            context.init(null, trustManager, null);
            return context;
        }

        /**
         * The first call builds and caches the context; later calls reuse it without rebuilding
         * the trust manager.
         */
        private SSLContext getSslContext()
                throws Exception {
            if (sslContext == null) {
                sslContext = createContext();
            }
            return sslContext;
        }
    }
}
