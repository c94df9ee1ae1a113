package com.priraro.meta;

import com.priraro.inject.Contract;

/**
 * Identity of the running application.
 */
@Contract
public interface AppMetaService {

  String getAppId();

  String getImplementationTitle();

  String getImplementationVersion();
}
