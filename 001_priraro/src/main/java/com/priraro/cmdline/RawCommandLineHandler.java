package com.priraro.cmdline;

import com.priraro.common.api.Reference;
import com.priraro.inject.Contract;

import java.util.List;

/**
 * Dispatches the raw command line to the registered {@link CommandLineHandler}s, phase by phase.
 * Each phase returns false when processing should stop.
 */
@Contract
public interface RawCommandLineHandler {

    boolean preStartup(String[] args);

    boolean init(String[] args);

    boolean postStarted(String[] args);

    List<Reference<CommandLineHandler>> getApplicableCommandLineHandlers(String[] args);

    List<Reference<Command>> getApplicableCommands(String[] args);

    List<Reference<CommandLineHandler>> getCurrentApplicableCommandLineHandlers();
}
