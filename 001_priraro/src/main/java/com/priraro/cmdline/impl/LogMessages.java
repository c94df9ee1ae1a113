package com.priraro.cmdline.impl;

import com.priraro.i18n.Code;
import com.priraro.i18n.Level;
import com.priraro.i18n.LogBundle;
import com.priraro.i18n.Message;
import com.priraro.i18n.Resource;
import com.priraro.i18n.Severity;

/**
 * Messages and texts of the command-line handlers.
 */
@LogBundle
public interface LogMessages {

    @Resource("Usage: [-command [arguments]]... The commands are:")
    String usage();

    @Resource("List the available commands.")
    String commandsShortMessage();

    @Resource("List the available commands, each with its switches and a short description.")
    String commandsLongMessage();

    @Code(1)
    @Severity(Level.FINE)
    @Message("Running {0} : {1}")
    void running(Object handler, String phase);

    @Code(2)
    @Severity(Level.WARNING)
    @Message("Unrecognized command line option: {0}")
    void unrecognizedCommandlineOption(String arg);
}
