package com.priraro.notification.registration;

import com.priraro.common.api.RemoteAccessible;
import com.priraro.controller.spi.Controller;
import com.priraro.inject.Contract;

/**
 * This interface defines what methods need to be implemented by Device Registration Controller
 * core Implementations.
 *
 */
@RemoteAccessible
@Contract
public interface DeviceRegistrationController extends Controller {

    /**
     * Registers a device for the appId
     * @param appId
     * @param deviceId
     * @param deviceType
     * @param deviceToken
     */
    public void registerDevice(String appId, String deviceId, String deviceType, String deviceToken);

    /**
     * Unregister device with the given id.
     * @param deviceId
     */
    public void unregisterDevice(String deviceId);



}
