/*
 * Dispatches command-line switches to injected handlers during the init, preStartup and
 * postStarted phases. Each phase maps every handler alias to its handler with getHandlerMap. It
 * then picks the handlers whose "-alias" switches appear in the arguments, in argument order, and
 * appends handlers that have no aliases. Each picked handler is called with the index of its
 * switch, and the first handler that returns false ends the phase with false. In strict mode, an
 * unknown switch replaces the whole selection with the usage handler. init keeps the arguments for
 * getCurrentApplicableCommandLineHandlers.
 */
package com.priraro.cmdline.impl;

import com.priraro.cmdline.Command;
import com.priraro.cmdline.CommandLike;
import com.priraro.cmdline.CommandLineHandler;
import com.priraro.cmdline.RawCommandLineHandler;
import com.priraro.cmdline.ToolRelated;
import com.priraro.common.PlatformRuntimeException;
import com.priraro.common.SimpleReferenceWriteable;
import com.priraro.common.api.Reference;
import com.priraro.config.common.Environment;
import com.priraro.core.api.ServiceInfo;
import com.priraro.core.api.ServiceInfoProvider;
import com.priraro.i18n.PlatformLogMessages;
import com.priraro.inject.ServiceRank;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

@Singleton
@ServiceRank(4)
public class DefaultRawCommandLineHandler implements RawCommandLineHandler {

    @Inject
    private Reference<ServiceInfoProvider> servicesRef;
    @Inject
    private List<Reference<CommandLineHandler>> cmdHandlers;
    /**
     * Handler that stands in for the selection when strict matching meets an unknown switch; it is
     * cast to the requested handler type.
     */
    @Inject
    @Named("usage")
    Reference<CommandLike> usageHandlerRef;
    @Inject
    private List<Reference<Command>> cmds;

    private final PrintWriter out;
    private final PrintWriter err;
    /**
     * Arguments from the last init call with non-null args; null before that.
     */
    private String[] args;

    /**
     * Lazybones for error messages.
     */
    static class LAZY {
        /**
         * Nested holder, so the log messages are looked up only when LAZY is first used.
         */
        private static final LogMessages LOG = PlatformLogMessages.get(LogMessages.class);
    }

    public DefaultRawCommandLineHandler() {
        // The injected fields stay null until injection fills them.
        this (new PrintWriter(System.out), new PrintWriter(System.err));
    }

    public DefaultRawCommandLineHandler(PrintWriter writer) {
        this(writer, new PrintWriter(System.err));
    }

    public DefaultRawCommandLineHandler(PrintWriter writer, PrintWriter errWriter) {
        this.out = writer;
        this.err = errWriter;
    }

    public DefaultRawCommandLineHandler(PrintWriter writer,
                                        PrintWriter errWriter,
                                        Reference<ServiceInfoProvider> servicesRef,
                                        List<Reference<CommandLineHandler>> cmdHandlers,
                                        Reference<CommandLike> usageHandlerRef,
                                        Reference<CommandLike> quitHandlerRef) {
        this(writer,errWriter);
        this.servicesRef = servicesRef;
        this.cmdHandlers = cmdHandlers;
        this.usageHandlerRef = usageHandlerRef;
        // With no commands, Command lookups produce an empty map.
        this.cmds = Collections.emptyList();
    }

    public boolean init(String[] args) {
        if (null != args) {
            this.args = args;
            SimpleReferenceWriteable<List<Integer>> argSwitches = new SimpleReferenceWriteable<>(new ArrayList<Integer>());
            // Lenient matching: unknown switches are ignored during init.
            final List<Reference<CommandLineHandler>> handlers = getApplicableHandlers(CommandLineHandler.class, args, argSwitches, false);
            if (!handlers.isEmpty()) {
                int i = 0;
                for (Reference<CommandLineHandler> handlerReference : handlers) {
                    final CommandLineHandler handler = handlerReference.get();
                    LAZY.LOG.running(handler, "init");
                    if (handler instanceof ToolRelated) {
                        // A tool-related handler sets the environment mode to "tool" before its
                        // own init runs.
                        Environment.getInstance().setMode("tool");
                    }
                    // pos is the index in args of the switch that selected this handler. Default
                    // handlers come after all switch matches and get -1. Example: with args
                    // {"-a","x","-b"}, argSwitches is [0,2], so handlers A, B and default D get 0,
                    // 2 and -1.
                    int pos = i>=argSwitches.get().size() ? -1 : argSwitches.get().get(i);
                    if (!handler.init(out, err, args, pos)) {
                        this.out.flush();
                        if (null!=err) {
                            this.err.flush();
                        }
                        return false;
                    }
                    i++;
                }
                this.out.flush();
                if (null!=err) {
                    this.err.flush();
                }
            }
        }
        return true;
    }

    /**
     * Try to process early command line before Magnet has started.
     * @param args the command line to be processed.
     * @return true if processing should continue, otherwise, false is returned.
     */
    public boolean preStartup(String[] args) {
        if (null != args) {
            SimpleReferenceWriteable<List<Integer>> argSwitches = new SimpleReferenceWriteable<>(new ArrayList<Integer>());
            // Strict matching: an unknown switch runs only the usage handler, with position 0.
            final List<Reference<CommandLineHandler>> handlers = getApplicableHandlers(CommandLineHandler.class, args,argSwitches,true);
            if (!handlers.isEmpty()) {
                int i = 0;
                final LogMessages log = PlatformLogMessages.get(LogMessages.class);
                for (Reference<CommandLineHandler> handler: handlers) {
                    log.running(handler,"preStartup");
                    int pos = i>=argSwitches.get().size() ? -1 : argSwitches.get().get(i);
                    if (!handler.get().preStartup(out, err, args,pos)) {
                        out.flush();
                        err.flush();
                        return false;
                    }
                    i++;
                }
                out.flush();
                err.flush();
            }
        }
        return true;
    }

    public boolean postStarted(String[] args) {
        if (null != args) {
            SimpleReferenceWriteable<List<Integer>> argSwitches = new SimpleReferenceWriteable<>(new ArrayList<Integer>());
            // Lenient matching, as in init.
            final List<Reference<CommandLineHandler>> handlers = getApplicableHandlers(CommandLineHandler.class, args,argSwitches,false);
            if (!handlers.isEmpty()) {
                int i = 0;
                final LogMessages log = PlatformLogMessages.get(LogMessages.class);
                for (Reference<CommandLineHandler> handler: handlers) {
                    log.running(handler,"postStarted");
                    int pos = i>=argSwitches.get().size() ? -1 : argSwitches.get().get(i);
                    CommandLineHandler clh = handler.get();
                    if (!clh.postStarted(out, err, args, pos)) {
                        out.flush();
                        err.flush();
                        return false;
                    }
                    i++;
                }
                out.flush();
                err.flush();
            }
        }
        return true;
    }

    public List<Reference<CommandLineHandler>> getApplicableCommandLineHandlers(String[] args) {
        if (null == args) {
            return Collections.emptyList();
        }
        // Query methods use strict matching without tracking positions, so an unknown switch
        // returns just the usage handler.
        return getApplicableHandlers(CommandLineHandler.class, args,null,true);
    }

    public List<Reference<Command>> getApplicableCommands(String[] args) {
        if (null == args) {
            return Collections.emptyList();
        }
        return getApplicableHandlers(Command.class, args, null, true);
    }


    @SuppressWarnings("unchecked")
    public <T extends CommandLike> List<Reference<T>> getApplicableHandlers(Class<T> type, String[] args, SimpleReferenceWriteable<List<Integer>> argSwitches, boolean failIfNotFound) {
        final ArrayList<Reference<T>> result = new ArrayList<>();
        // The caller's position list is emptied or created, so its indices line up with the
        // returned handlers.
        if (null != argSwitches) {
            if (null != argSwitches.get()) {
                argSwitches.get().clear();
            } else {
                argSwitches.set(new ArrayList<Integer>());
            }
        } else {
            argSwitches = new SimpleReferenceWriteable<>(new ArrayList<Integer>());
        }
        final Map<String, Reference<T>> map = getHandlerMap(type);
        for (int i = 0; i < args.length; i++) {
            final String arg = args[i];
            // Only arguments that begin with '-' are looked up; other arguments, such as switch
            // values, are skipped. The empty check guards charAt.
            if (!arg.isEmpty() && arg.charAt(0) == '-') {
                String commandString = arg.substring(1);
                Reference<T> handler = map.get(commandString);
                if (null != handler) {
                    // ArrayList.add always returns true, so a repeated switch adds the same
                    // handler again, with the second index.
                    if (result.add(handler)) {
                        argSwitches.get().add(i);
                    }
                } else if (failIfNotFound) {
                    LAZY.LOG.unrecognizedCommandlineOption(arg);
                    result.clear();
                    result.add((Reference<T>) usageHandlerRef);
                    // The usage handler is given position 0.
                    argSwitches.get().add(0);
                    return result;
                }
            }
        }

        // Handlers registered under "__" keys have no aliases; they are added on every call in
        // injection order. An early strict return skips them.
        for (Map.Entry<String, Reference<T>> e: map.entrySet()) {
            if (e.getKey().startsWith("__")) {
                result.add(e.getValue());
            }
        }

        return result;
    }

    public List<Reference<CommandLineHandler>> getCurrentApplicableCommandLineHandlers() {
        // Before init this passes null and gets an empty list.
        return getApplicableCommandLineHandlers(args);
    }

    /**
     * Map the various names/switches to the corresponding handler.
     * @return a map from each name/switch to its handler.
     */
    @SuppressWarnings("unchecked")
    protected <T extends CommandLike> Map<String, Reference<T>> getHandlerMap(Class<T> type) {
        final Map<String, Reference<T>> result = new LinkedHashMap<>();
        // Only these two types are supported; any other type reads the command list when
        // assertions are off.
        assert type == CommandLineHandler.class || type == Command.class;
        final List<Reference<T>> list = (type == CommandLineHandler.class) ? (List<Reference<T>>)(List)cmdHandlers : (List<Reference<T>>)(List)cmds;
        for (Reference<T> cmdHandler: list) {
            // With no ServiceInfoProvider, the handler is left out of the map.
            final ServiceInfoProvider sip = (servicesRef.get());
            if (null != sip) {
                final ServiceInfo si = sip.getServiceInfo(cmdHandler);
                assert null != si && si.exists();
                add(result, cmdHandler, si.getNameAliases());
            }
        }

        return result;
    }

    protected <T extends CommandLike> void add(Map<String, Reference<T>> result, Reference<T> cmdHandler, List<String> names) {
        // A handler without aliases is registered under "__" plus its type, so
        // getApplicableHandlers always selects it.
        if (null == names || 0 == names.size()) {
            // Register for the default 'switch'
            add(result, cmdHandler, "__"+cmdHandler.getType());
        } else {
            for (String name: names) {
                add(result, cmdHandler, name);
            }
        }
    }

    protected <T extends CommandLike> void add(Map<String, Reference<T>> result, Reference<T> cmdHandler, String name) {
        // Null or empty names are not registered.
        if (null != name && ! name.isEmpty()) {
            Reference<T> prev = result.put(name, cmdHandler);
            // A name that is already taken throws. This covers two handlers sharing an alias, one
            // handler listing the same alias twice, and two alias-less handlers whose "__" keys
            // match.
            if (null!=prev) {
                throw new PlatformRuntimeException("Conflicting command/handlers: " + prev + " and " + cmdHandler + " both map to command switch: " + name);
            }
        }
    }
}
