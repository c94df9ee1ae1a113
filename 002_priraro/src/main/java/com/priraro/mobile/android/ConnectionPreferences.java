package com.priraro.mobile.android;

import com.priraro.common.api.Resetable;
import com.priraro.common.api.SecuritySensitive;
import com.priraro.inject.Contract;

/**
 * Connection settings kept in one place. Most setters return ConnectionPreferences so calls can be
 * chained, for example hostName(h).port(p).protocol(s). Per the commit doc, values take effect
 * once commit is called after population. The login password is a byte array marked
 * SecuritySensitive, while the store and key passwords are Strings. Being Resetable, an
 * implementation can also be returned to its unset state.
 */
@Contract
public interface ConnectionPreferences extends Resetable {

    /**
     * Indicates whether the connection preferences represents an "active" (set)
     * set of connection preferences (EG: whether the connection preferences have
     * ever been saved).
     */
    boolean isActive();

    /**
     * Sets the flag read by isActive, meaning the preferences have been saved at least once.
     * Unlike the other setters it returns nothing, so it cannot sit inside a chain. Call it
     * separately before or after the chained setters, as the implementation requires.
     */
    void active(boolean active);

    /**
     * Whether the preference for auto-connection is enabled or not.
     */
    public boolean isAutoConnect();

    /**
     * Sets the preference for whether to enable automatic connection or not at
     * startup.
     */
    public ConnectionPreferences autoConnect(boolean autoConnect);

    /**
     * Returns the connection protocol (usually HTTP or HTTPS)
     */
    public String getProtocol();

    /**
     * Sets the connection protocol
     */
    public ConnectionPreferences protocol(String protocol);

    /**
     * Returns the context. EG: the servlet context of the controllers deployed
     * to the server.
     */
    String getContext();

    /**
     * Sets the context. EG: the servlet context of the controllers deployed to
     * the server.
     */
    ConnectionPreferences context(String context);

    /**
     * Returns the host name of the Magnet server.
     */
    String getHostName();

    /**
     * Sets the host name of the Magnet server.
     */
    ConnectionPreferences hostName(String hostName);

    /**
     * Returns the port of the Magnet server.
     */
    String getPort();

    /**
     * Sets the port of the Magnet server.
     */
    ConnectionPreferences port(String port);

    /**
     * Returns the authority to use.
     */
    String getAuthority();

    /**
     * Sets the authority used.
     */
    ConnectionPreferences authority(String authority);

    /**
     * Gets the username.
     */
    String getUsername();

    /**
     * Sets the username.
     */
    ConnectionPreferences username(String username);

    /**
     * Returns the password.
     */
    @SecuritySensitive
    byte[] getPassword();

    /**
     * Sets the password.
     */
    ConnectionPreferences password(byte[] password);

    /**
     * Sets the application id for which these preferences apply.
     * @param applicationId
     * @return   : self
     */
    ConnectionPreferences applicationId(String applicationId);
    
    /**
     * Gets the applicationId for which these preferences apply.
     * @return String : applicationId if set
     */
    String getApplicationId();
   
    /**
     * Sets the device specific notification token
     */
    ConnectionPreferences deviceToken(String deviceToken);
    
    /**
     * Gets the device specific notification token
     */
    String getDeviceToken();
    
    /**
     * Sets the sender identity at the cloud notification service 
     */
    ConnectionPreferences senderId(String cloudServiceSenderId);
    
    /**
     * Gets the sender identity at the cloud notification service
     */
    String getSenderId();

    /**
     * Sets the SSL type to be used for communication.
     */
    ConnectionPreferences sslType(String type);
    
    /**
     * Get the SSL type.
     */
    String getSslType();
    
    /**
     * Sets the TrustStore path.
     */
    ConnectionPreferences trustStorePath(String trustStorePath);
    
    /**
     * Gets the TrustStore path.
     */
    String getTrustStorePath();

    /**
     * Sets the TrustStore password.
     */
    ConnectionPreferences trustStorePassword(String trustStorePassword);
    
    /**
     * Gets the TrustStore password.
     */
    String getTrustStorePassword();

    /**
     * Sets the KeyStore path.
     */
    ConnectionPreferences keyStorePath(String keyStorePath);
    
    /**
     * Gets the KeyStore path
     */
    String getKeyStorePath();

    /**
     * Sets the KeyStore password
     */
    ConnectionPreferences keyStorePassword(String keyStorePassword);
    
    /**
     * Gets the KeyStore password
     */
    String getKeyStorePassword();
    
    /**
     * Sets the KeyStore key alias
     */
    ConnectionPreferences keyAlias(String keyAlias);
    
    /**
     * Gets the KeyStore key alias
     */
    String getKeyAlias();
    
    /**
     * Sets the key password
     */
    ConnectionPreferences keyPassword(String keyPassword);
    
    /**
     * Gets the KeyStore key password
     */
    String getKeyPassword();

    /**
     * Call this to have the values committed after the Preferences are
     * populated.
     *
     * @return true if successful
     */
    boolean commit();
}
