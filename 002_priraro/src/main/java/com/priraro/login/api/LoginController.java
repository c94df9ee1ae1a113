package com.priraro.login.api;

import com.priraro.common.api.RemoteAccessible;
import com.priraro.controller.spi.Controller;
import com.priraro.inject.Contract;
import com.priraro.inject.Optional;

import java.security.GeneralSecurityException;

import javax.ws.rs.FormParam;

/**
 * Implementations of this interface provide the basic logging in and out of users
 * in a secure context.
 */
@Contract
@RemoteAccessible
public interface LoginController extends Controller {
    /**
     * Credentials-based user login.
     *
     * @param authority optional, user security authority
     * @param username user name
     * @param password user password
     * @throws GeneralSecurityException if there is a security issue
     */
    String login(@Optional @FormParam("authority") String authority,
                 @FormParam("name") String username, @FormParam("password") String password) throws GeneralSecurityException;

    /**
     * Log out the current user
     */
    void logout();

    /**
     * Outcome values for a login attempt. Nothing in this interface returns them: login yields a
     * String, so any mapping between that string and these constants is left to implementations.
     */
    public static enum LOGIN_STATUS { 
        INCORRECT_USERNAME_PASSWORD, 
        SUCCESS, 
        UNAUTHORIZED
    }
}
