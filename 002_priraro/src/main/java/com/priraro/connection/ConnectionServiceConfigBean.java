package com.priraro.connection;

import com.priraro.config.api.ConfigBean;
import com.priraro.config.api.EnableableConfiguration;
import com.priraro.inject.DefaultValue;

import javax.inject.Named;

/**
 * Configuration of a connection: server address, login and HTTP client settings. The server URL
 * is protocol://hostname:port/context.
 */
@ConfigBean
@Named("ConnectionService")
public interface ConnectionServiceConfigBean extends HttpClientConfigBean, EnableableConfiguration {

    @DefaultValue("true")
    boolean isEnabled();

    @DefaultValue("false")
    boolean isActive();

    @DefaultValue("false")
    boolean isAutoConnect();

    @DefaultValue("http")
    String getProtocol();

    @DefaultValue("localhost")
    String getHostname();

    @DefaultValue("8080")
    Integer getPort();

    @DefaultValue("rest")
    String getContext();

    @DefaultValue("30")
    Integer getConnectionTimeoutInSecs();

    @DefaultValue("20")
    Integer getMaxConnections();

    String getAuthority();

    String getApplicationId();

    String getDeviceToken();
}
