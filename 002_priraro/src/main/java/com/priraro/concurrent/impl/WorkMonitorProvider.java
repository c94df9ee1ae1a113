/*
 * Provides the single DefaultWorkMonitor, or null while monitoring is disabled. The enabled flag
 * starts from the "workmonitor" system property, false by default, and reset reads it again. The
 * first get while enabled, with an injector available, builds the monitor, injects it and
 * publishes it. Turning monitoring off drops the instance, so turning it on again builds a new,
 * empty one.
 */
package com.priraro.concurrent.impl;

import com.priraro.common.api.Activatable;
import com.priraro.common.api.Resetable;
import com.priraro.concurrent.WorkMonitor;
import com.priraro.core.api.Injector;
import com.priraro.inject.ExternalContracts;
import com.priraro.inject.ServiceRank;
import com.priraro.sysprop.SysProp;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

@Singleton
@ServiceRank(4)
@ExternalContracts({WorkMonitor.class})
public class WorkMonitorProvider
  implements Provider<WorkMonitor>,
             Resetable,
             Activatable {

  public static final boolean DEFAULT_ENABLED = false;
  public static final String ENABLED_TAG = "workmonitor";

  // Not volatile or final; setActive and reset change it at runtime.
  public boolean ENABLED = SysProp.isSet(ENABLED_TAG, DEFAULT_ENABLED);

  @Inject
  private Provider<Injector> injector;

  private volatile DefaultWorkMonitor monitor;

  /**
   * Returns the current monitor and if null, then it creates a new one.
   */
  @Override
  public WorkMonitor get() {
    // Returns null without building anything if monitoring is disabled or the injector provider
    // yields null.
    if (null == monitor &&
        ENABLED &&
        null != injector.get()) {
      synchronized (this) {
        if (null == monitor) {
          DefaultWorkMonitor temp = new DefaultWorkMonitor();
          injector.get().inject(temp);
          // Published only after injection, so no caller sees a monitor whose listeners are still
          // unset.
          monitor = temp;
        }
      }
    }
    return monitor;
  }

  @Override
  public void reset() {
    setActive(SysProp.isSet(ENABLED_TAG, DEFAULT_ENABLED));
  }

  @Override
  public boolean isActive() {
    return ENABLED;
  }

  @Override
  public void setActive(boolean active) {
    ENABLED = active;
    // Dropping the monitor discards its queues and history; a later get builds a new one.
    if (!isActive()) {
      monitor = null;
    }
  }

  @Override
  public void setActive() {
    setActive(true);
  }
}
