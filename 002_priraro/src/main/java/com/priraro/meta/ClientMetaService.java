package com.priraro.meta;

import com.priraro.inject.Contract;

/**
 * Description of the virtual machine and operating system the client runs on.
 */
@Contract
public interface ClientMetaService {

  String getVmName();

  String getVmVersion();

  String getVmInfo();

  String getOsName();

  String getOsVersion();

  String getOsInfo();

  int getAvailableProcessors();
}
