package com.priraro.connection;

import com.priraro.common.api.SecuritySensitive;

/**
 * Settings of the HTTP client a connection uses: timeouts, pool size, credentials and TLS.
 */
public interface HttpClientConfigBean {

    Integer getConnectionTimeoutInSecs();

    Integer getMaxConnections();

    Integer getPort();

    String getProtocol();

    String getUsername();

    @SecuritySensitive
    String getCredential();

    /**
     * "cleartext" sends the username and credential as Basic/Digest credentials.
     */
    String getCredentialType();

    /**
     * "trust_all_certs", "anonymous", or null for the key and trust stores below.
     */
    String getSslType();

    String getTrustStorePath();

    @SecuritySensitive
    String getTrustStorePassword();

    String getKeyStorePath();

    @SecuritySensitive
    String getKeyStorePassword();

    String getKeyAlias();

    @SecuritySensitive
    String getKeyPassword();

    String getHostNameVerifier();
}
