package com.priraro.core.api;

import com.priraro.common.api.Reference;
import com.priraro.inject.Contract;

/**
 * Gives the metadata of service references.
 */
@Contract
public interface ServiceInfoProvider {

    ServiceInfo getServiceInfo(Reference<?> serviceRef);
}
