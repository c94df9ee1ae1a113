package com.priraro.android.propagator;

import com.priraro.inject.Contract;

/**
 * DeviceIdPropagator returns null here while no Android Context is available.
 */
@Contract
public interface DeviceIdService {

    /**
     * Get a Unique Id for this device. This returned value is persistent, but not guaranteed to be working across
     * application data resets or app removal.
     *
     * The format of the id is device-specific.
     *
     * @return String a unique string that identifies the device.
     */
    String getUniqueDeviceId();
}
