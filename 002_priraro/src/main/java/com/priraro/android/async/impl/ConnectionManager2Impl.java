/*
 * Derives online status from the injected ConnectionService and relays its connect events: each
 * CONNECTED event submits one task to the executor, which calls every registered
 * ConnectionManagerListener with this manager. Listener calls therefore run off the event thread,
 * and isOnline is false whenever the service reference yields null.
 */
package com.priraro.android.async.impl;

import com.priraro.async.spi.ConnectionManagerListener;
import com.priraro.common.api.Reference;
import com.priraro.connection.ConnectionService;
import com.priraro.connection.ConnectionServiceListener;
import com.priraro.connection.spi.ConnectionManager;
import com.priraro.inject.NamedAlias;
import com.priraro.inject.ServiceRank;

import java.util.List;
import java.util.concurrent.ExecutorService;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * An implementation of the ConnectionManager backed by the ConnectionService presence information.
 */
@Singleton
@ServiceRank(4)
public class ConnectionManager2Impl implements ConnectionManager, ConnectionServiceListener
{
  @Inject
  private List<Reference<ConnectionManagerListener>> listeners;

  @Inject
  private Reference<ConnectionService> connSvc;

  /**
   * Runs listener notification so that onConnectionEvent returns without waiting for the
   * listeners.
   */
  @Inject
  @NamedAlias({
                "ConnectionManagerImpl",
                "multi",
                ""
              })
  private ExecutorService es;

  public ConnectionManager2Impl() {
  }

  @Override
  public boolean isOnline()
  {
    final ConnectionService ocs = connSvc.get();
    return (null == ocs) ? false : ocs.isConnected();
  }

  @Override
  public boolean onConnectionEvent(ConnectionService ocs,
                                   Event evt)
  {
    if (Event.CONNECTED == evt) {
      notifyListeners();
    }
    // Returns true for every event, including ones other than CONNECTED.
    return true;
  }

  protected void notifyListeners() {
  es.submit(new Runnable() {

    @Override
    public void run() {
      for (Reference<ConnectionManagerListener> ref : listeners) {
        ConnectionManagerListener listener = ref.get();
        try {
          listener.onConnectionEvent(ConnectionManager2Impl.this);
        } catch (Throwable t) {
          // A failure in one listener is logged here and does not stop the remaining listeners
          // from being notified.
          LogHandler.LOG.swallowing(t);
        }
        
      }
      
    }
  });
  }

}
