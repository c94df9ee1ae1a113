package com.priraro.rest.client.api;

import com.priraro.inject.Contract;
import com.priraro.security.api.idm.UserAccountPrincipal;
import com.priraro.spi.PlatformProvider;

/**
 * Provides the credential for the given user identifier string.
 *
 */
@Contract
public interface CredentialProvider extends PlatformProvider {

    /**
     * Returns the user credential identified by the user id string.
     *  
     * @param userId A user identifier. 
     * 
     * @return The user account principal holding the user's credentials. 
     */
    UserAccountPrincipal getCredentials(String userId);
}
