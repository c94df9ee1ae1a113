/*
 * Runtime I/O exception that carries an HTTP-style status code for rest-like client calls and
 * exposes it through StatusCodeContainer. The code comes from a constructor argument or the
 * setter, or is derived from a cause passed to the Throwable constructor or to initCause. toString
 * renders the class name, message and status, and subclasses append their own fields to that text.
 */
package com.priraro.rest.client.exception;

import com.priraro.common.PlatformRuntimeIOException;
import com.priraro.controller.marshalling.PlatformExceptionInfo;

import java.security.GeneralSecurityException;

import javax.security.auth.login.LoginException;

public class MagnetRestException extends PlatformRuntimeIOException implements PlatformExceptionInfo.StatusCodeContainer {
    private static final long serialVersionUID = 354701969395827545L;
    public static final int SC_UNAUTHORIZED = 401;
    public static final int SC_FORBIDDEN = 403;

    /**
     * Stays 0 unless a constructor, the setter or a security-related cause sets it.
     */
    protected int statusCode;

    /**
     * Null unless the five-argument constructor supplies it.
     */
    protected Boolean isOnline;

    public MagnetRestException() {
    }

    public MagnetRestException(String message) {
        super(message);
    }

    public MagnetRestException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    public MagnetRestException(String message, Exception e, boolean local) {
        super(message, e, local);
    }

    public MagnetRestException(String message, Exception e, boolean local, Boolean isOnline) {
        super(message, e, local);
        this.isOnline = isOnline;
    }

    public MagnetRestException(Throwable t) {
        super(t);
        setStatusCode(t);
    }

    /**
     * Repeating the cause mapping here lets an exception built without a cause still get a status
     * when one is attached later. A cause that matches neither security type leaves the current
     * code unchanged.
     */
    @Override
    public synchronized Throwable initCause(Throwable cause) {
        Throwable t = super.initCause(cause);
        setStatusCode(cause);
        return t;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String toString() {
        return toString(getClass().getName());
    }

    protected String toString(String className) {
        StringBuilder sb = new StringBuilder();
        if (className != null) {
            sb.append(className).append(" : ");
        }
        sb.append("message - ").append(getMessage()).append("; ");
        sb.append("statusCode - ").append(statusCode).append("; ");
        return sb.toString();
    }

    /**
     * LoginException is a subclass of GeneralSecurityException, so it must be tested first: a
     * login failure gives 401 and any other security failure gives 403.
     */
    private void setStatusCode(Throwable t) {
        if (LoginException.class.isInstance(t)) {
            statusCode = SC_UNAUTHORIZED;
        } else if (GeneralSecurityException.class.isInstance(t)) {
            statusCode = SC_FORBIDDEN;
        }
    }
}
