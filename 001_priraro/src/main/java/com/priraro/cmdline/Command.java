package com.priraro.cmdline;

import com.priraro.inject.Contract;

import java.io.PrintWriter;

/**
 * A command that can be run by name.
 */
@Contract
public interface Command extends CommandLike {

    /**
     * @return the result of the command, or null
     */
    Object execute(PrintWriter out, PrintWriter err, String... args);
}
