package com.priraro.async.spi;

import com.priraro.connection.spi.ConnectionManager;
import com.priraro.inject.Contract;

/**
 * Connection Manager Listener
 */
@Contract
public interface ConnectionManagerListener {

  /**
   * Callback for a connection event
   * @param manager the connection manager that raised the event
   */
  public void onConnectionEvent(ConnectionManager manager);

}
