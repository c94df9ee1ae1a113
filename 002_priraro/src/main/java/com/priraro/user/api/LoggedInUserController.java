package com.priraro.user.api;

import com.priraro.common.api.RemoteAccessible;
import com.priraro.controller.spi.Controller;
import com.priraro.inject.Contract;

import javax.inject.Named;

/**
 * A controller contract that may be called remotely; it has one operation, which returns the
 * caller's own user.
 */
@Contract
@RemoteAccessible
public interface LoggedInUserController extends Controller {

    /**
     * The operation is exposed under the name "whoami" rather than the Java method name.
     */
    @Named("whoami")
    LoggedInUser getLoggedInUser();

}
