package com.priraro.cmdline;

import com.priraro.inject.Contract;

import java.io.PrintWriter;

/**
 * Handles a command-line switch ("-alias") in the phases of a start. A handler without aliases
 * takes part in every start. Each phase gets the position of the handler's switch in args, or -1,
 * and returns false to stop the start.
 */
@Contract
public interface CommandLineHandler extends CommandLike {

    /**
     * Called before the platform has started.
     */
    boolean preStartup(PrintWriter out, PrintWriter err, String[] args, int argPos);

    /**
     * Called once the services are available.
     */
    boolean init(PrintWriter out, PrintWriter err, String[] args, int argPos);

    /**
     * Called once the platform has started.
     */
    boolean postStarted(PrintWriter out, PrintWriter err, String[] args, int argPos);
}
