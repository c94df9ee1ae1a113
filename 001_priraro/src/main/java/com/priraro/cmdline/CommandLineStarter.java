package com.priraro.cmdline;

import com.priraro.core.ManagedServices;
import com.priraro.core.NanoServices;

/**
 * Starts the platform for a command line: the arguments go through the registered
 * {@link RawCommandLineHandler}, e.g. "-commands" lists the commands and stops.
 */
public class CommandLineStarter {

  public static void main(String[] args) {
    start(args);
  }

  /**
   * Runs preStartup and init once the services are registered, and postStarted once the platform
   * has started; a platform already running is used as it is. The first phase that returns false
   * ends the run.
   *
   * @return true if every phase let the run go on
   */
  public static boolean start(final String[] args) {
    final RawCommandLineHandler[] raw = new RawCommandLineHandler[1];
    final boolean[] proceed = { false };
    Runnable early = new Runnable() {
      @Override
      public void run() {
        raw[0] = NanoServices.getGlobalInstance().lookupFirst(RawCommandLineHandler.class);
        proceed[0] = raw[0].preStartup(args) && raw[0].init(args);
      }
    };
    if (null == NanoServices.getGlobalInstance()) {
      ManagedServices.start(null, early);
    } else {
      early.run();
    }
    return proceed[0] && raw[0].postStarted(args);
  }
}
