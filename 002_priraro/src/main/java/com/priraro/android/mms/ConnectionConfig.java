package com.priraro.android.mms;

import java.util.Arrays;

/**
 * Class to hold the needed details to connect to a back end
 */
public class ConnectionConfig {
    //Symbols for the connection
    private String protocol;
    private String hostName;
    /**
     * Defaults to 0 when never set; LoginManager stores it in preferences as text, so an unset
     * port is saved as "0".
     */
    private int port;
    private String authority;
    private String userName;
    private byte[] password;
    private String sslType;
    /**
     * Optional. When set, LoginManager puts it in front of the "rest" context, so "myapp" gives
     * "myapp/rest".
     */
    private String applicationPath;
    /**
     * Timeout in seconds, 30 unless timeout() sets another value. No range check is made, so zero
     * or negative values are kept as given.
     */
    private int timeout = 30;

    /**
     * The protocol used for connection.
     * 
     * @return The Protocol used to connect
     */
    public String getProtocol() {
        return protocol;
    }

    /**
     * {@link #getProtocol() see getProtocol}
     * 
     * @param protocol {@link #getProtocol() see getProtocol}
     * @return This object.
     */
    public ConnectionConfig protocol(String protocol) {
        // Setters return this so calls chain, as in new
        // ConnectionConfig().protocol(...).hostName(...).port(...).
        this.protocol = protocol;
        return this;
    }

    /**
     * The Host name for a valid connection
     * 
     * @return The host name
     */
    public String getHostName() {
        return hostName;
    }

    /**
     * {@link #getHostName() see getHostName}
     * 
     * @param hostName {@link #getHostName() see getHostName}
     * @return This object.
     */
    public ConnectionConfig hostName(String hostName) {
        this.hostName = hostName;
        return this;
    }

    /**
     * The Port number for connection
     * 
     * @return The port to connect to
     */
    public int getPort() {
        return port;
    }

    /**
     * {@link #getPort() see getPort}
     * 
     * @param port {@link #getPort() see getPort}
     * @return This object.
     */
    public ConnectionConfig port(int port) {
        this.port = port;
        return this;
    }

    /**
     * Get the authority
     * 
     * @return The authority
     */
    public String getAuthority() {
        return authority;
    }

    /**
     * Authority for SSL connection
     * 
     * @param authority connect with
     * @return This object.
     */
    public ConnectionConfig authority(String authority) {
        this.authority = authority;
        return this;
    }

    /**
     * The username to use or null
     * 
     * @return The Username
     */
    public String getUsername() {
        return userName;
    }

    /**
     * {@link #getUsername() see getUserName}
     * 
     * @param user {@link #getUsername() see getUserName}
     * @return This object.
     */
    public ConnectionConfig username(String user) {
        this.userName = user;
        return this;
    }

    /**
     * Password to use for the connection.
     * 
     * @return The Password
     */
    public byte[] getPassword() {
        return password;
    }

    /**
     * {@link #getPassword() see getPassword}
     * 
     * @param password {@link #getPassword() see getPassword}
     * @return This object.
     */
    public ConnectionConfig password(byte[] password) {
        if (password != null) {
            // Stores a copy of the caller's array, so later changes to that array do not alter the
            // stored password. Passing null clears it.
            this.password = Arrays.copyOf(password, password.length);
        } else {
            this.password = null;
        }

        return this;
    }

    /**
     * The SSL type of the connection
     * 
     * @return The SSL type
     */
    public String getSslType() {
        return sslType;
    }

    /**
     * {@link #getSslType() see getSslType}
     * 
     * @param sslType {@link #getSslType() see getSslType}
     * @return This object.
     */
    public ConnectionConfig sslType(String sslType) {
        this.sslType = sslType;
        return this;
    }

    /**
     * Connection timeout value.
     * 
     * @param timeout Timeout value in seconds.
     * @return This object.
     */
    public ConnectionConfig timeout(int timeout) {
        this.timeout = timeout;
        return this;
    }

    /**
     * Connection timeout value.
     * 
     * @return Timeout value in seconds. Default value is 30 seconds.
     */
    public int getTimeout() {
        return timeout;
    }
    
    /**
     * Sets the optional application root path.
     * 
     * @param extraPath
     * @return ConnectionConfig
     */
    public ConnectionConfig applicationPath(String extraPath) {
      this.applicationPath = extraPath;
      return this;
    }
    
    /**
     * Returns the optional configured application root path.
     * 
     * @return String
     */
    public String getApplicationPath() {
      return this.applicationPath;
    }
}
