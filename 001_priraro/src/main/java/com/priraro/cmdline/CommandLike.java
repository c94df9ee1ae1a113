package com.priraro.cmdline;

import com.priraro.inject.Contract;

/**
 * Something that can be named on the command line and describe itself.
 */
@Contract
public interface CommandLike {

    /**
     * @return a one-line description, shown in the list of commands
     */
    String getShortUsage();

    /**
     * @return the full description of the command and its arguments
     */
    String getLongUsage();
}
