package com.priraro.rest.client.impl;

import com.priraro.common.api.Reference;
import com.priraro.i18n.Code;
import com.priraro.i18n.Level;
import com.priraro.i18n.Message;
import com.priraro.i18n.Severity;
import com.priraro.i18n.Thrown;

/**
 * Rest log interface.
 */
public interface RestLog {
    /**
     * Rest API failed.
     *
     * @param url
     *         the URL of the call
     * @param message
     *         detailed message describing the error
     * @param isOnline
     *         true if the server was online
     */
    @Code(1)
    @Severity(Level.SEVERE)
    @Message("REST API call failed. URL : {0}, message : {1}, isOnline : {2}")
    void restApiFailed(Object url, Object message, Boolean isOnline);

    /**
     * Reports unable to acquire rest controller data.
     *
     * @param cause
     *         the exception that caused the failure
     */
    @Code(2)
    @Severity(Level.WARNING)
    @Message("Unable to acquire rest controller data due to : {0}")
    void restUnableToAcquireControllerData(Exception cause);

    /**
     * Reports registering remote controller interface.
     *
     * @param interfaceName
     *         the interface name
     */
    @Code(3)
    @Severity(Level.INFO)
    @Message("Registering remote controller interface {0}")
    void registeringRemoteController(String interfaceName);

    /**
     * Reports unable to register controller.
     *
     * @param interfaceName
     *         the controller interface
     */
    @Code(4)
    @Severity(Level.WARNING)
    @Message("Unable to register controller for {0}")
    void unableToRegisterControllerFor(String interfaceName);

    /**
     * Reports registered remote controller.
     *
     * @param controller
     *         the controller registered
     * @param interfaceName
     *         the interface the controller implements
     */
    @Code(5)
    @Severity(Level.INFO)
    @Message("Registered remote controller interface {1} : {0}")
    void registeredRemoteController(Reference<?> controller, String interfaceName);

    /**
     * Reports unable to connect to server.
     *
     * @param protocol
     *         the protocol used
     * @param host
     *         the host connected to
     * @param port
     *         the port used
     * @param path
     *         the base URL path
     * @param exception
     *         the exception caused by the failure
     */
    @Code(6)
    @Severity(Level.SEVERE)
    @Message("Unable to connect to: {0}:{1}:{2}/{3} - exception: {4}")
    void unableToConnect(String protocol, String host, Object port, String path, @Thrown Exception exception);

    /**
     * Reports failure in listener.
     *
     * @param exception
     *         the exception that caused the failure
     */
    @Code(7)
    @Severity(Level.SEVERE)
    @Message("Swallowing exception from listener: {0}")
    void failureInListener(@Thrown Exception exception);

    /**
     * Reports swallowing exception.
     *
     * @param throwable
     *         the exception thrown
     */
    @Code(8)
    @Severity(Level.WARNING)
    @Message("Swallowing exception: {0}")
    void swallowing(@Thrown Throwable throwable);

    /**
     * Reports exception enabling SSL.
     *
     * @param throwable
     *         instance of Throwable
     */
    @Code(9)
    @Severity(Level.SEVERE)
    @Message("SSL May not be available; exception: {0}")
    void sslMayNotBeAvailable(@Thrown Throwable throwable);

    /**
     * Logging in.
     *
     * @param authority
     *         the authority
     * @param username
     *         the user logging in
     */
    @Code(10)
    @Severity(Level.INFO)
    @Message("Calling login controller for {0}:{1}")
    void loggingIn(String authority, String username);

    /**
     * Unable to login.
     *
     * @param username
     *         the username
     * @param realm
     *         the realm
     * @param cause
     *         the exception that caused the failure
     */
    @Code(11)
    @Severity(Level.INFO)
    @Message("No login controller found for logging in user: {0}:{1}")
    void notLoggingIn(String authority, String username, @Thrown Throwable cause);

    /**
     * Bad response.
     *
     * @param action
     *         the action being performed
     * @param statusCode
     *         the HTTP status code
     * @param reason
     *         the reason phrase
     * @param cause
     *         the exception that caused the failure
     */
    @Code(12)
    @Severity(Level.SEVERE)
    @Message("Unexpected server response for action: {0} err: {1}:{2}; exception: {3}")
    void badResponse(String action, int statusCode, String reason, @Thrown Throwable cause);

    /**
     * Reports exception in https registration.
     *
     * @param cause
     *         the exception that caused the failure
     */
    @Code(13)
    @Severity(Level.SEVERE)
    @Message("Error in Https registration on the rest client with exception: {0}")
    void exceptionInHttpsRegistration(@Thrown Throwable cause);

    /**
     * Reports no credentials.
     */
    @Code(14)
    @Severity(Level.INFO)
    @Message("No credentials found for logging in user.")
    void noCredentials();

    /**
     * Reports not active connection preference.
     */
    @Code(15)
    @Severity(Level.INFO)
    @Message("not active connection preference - skipping server connection.")
    void notActive();

    /**
     * Reports returning null controller.
     *
     * @param type
     *         the reference's type
     * @param reason
     *         the reason we had to return null
     */
    @Code(16)
    @Severity(Level.FINE)
    @Message("Reference<{0}>.get() returning null; reason: {1}")
    void returningNullController(String type, String reason);

}
