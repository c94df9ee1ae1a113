/*
 * Prints a usage listing of every injected command, one row per command, ordered by its
 * alphabetically first alias. Each row shows all of that command's aliases joined by " | ", then
 * its short usage text. The listing comes from showUsage, which both preStartup and execute call.
 * showUsage and preStartup return false, and the raw command-line handler stops the startup phase
 * when a handler returns false.
 */
package com.priraro.cmdline.impl;

import com.priraro.cmdline.Command;
import com.priraro.cmdline.common.AbstractCommandLineHandler;
import com.priraro.common.api.Reference;
import com.priraro.core.api.ServiceInfo;
import com.priraro.core.api.ServiceInfoProvider;
import com.priraro.i18n.PlatformResources;
import com.priraro.inject.NamedAlias;
import com.priraro.inject.ServiceRank;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
@NamedAlias({"commands", "usage"})
@ServiceRank(6)
public class CommandsCommandLineHandler extends AbstractCommandLineHandler implements Command {
    @Inject
    private Reference<ServiceInfoProvider> servicesRef;
    @Inject
    private List<Reference<Command>> commands;

    @Override
    public String getShortUsage() {
        return PlatformResources.get(LogMessages.class).commandsShortMessage();
    }

    @Override
    public String getLongUsage() {
        return PlatformResources.get(LogMessages.class).commandsLongMessage();
    }

    @Override
    public boolean init(PrintWriter writer, PrintWriter errWriter, String[] args, int argPos) {
        // Accepts any arguments so that the init phase continues.
        return true;
    }

    private boolean showUsage(PrintWriter writer) {
        // handlerMap maps each alias to its command, and alphaList holds every alias for sorting.
        // processed makes a command with several aliases print once.
        final Map<String, Reference<Command>> handlerMap = new HashMap<>();
        final List<String> alphaList = new ArrayList<>();
        final Set<Reference<Command>> processed = new HashSet<>();
        // With no commands, nothing is printed, not even the heading.
        if (null == commands || commands.isEmpty()) {
            return false;
        } else {
            for (Reference<Command> handler: commands) {
                ServiceInfo si = servicesRef.get().getServiceInfo(handler);
                assert null != si && si.exists();
                final List<String> names = si.getNameAliases();
                assert null != names && names.size()>0;
                alphaList.addAll(names);
                for (String name: names) {
                    handlerMap.put(name, handler);
                }
            }
            Collections.sort(alphaList);
            writer.println(PlatformResources.get(LogMessages.class).usage());

            // Example: a command aliased "usage" and "commands" is printed at the position of
            // "commands"; the later "usage" entry finds it in processed and is skipped.
            for (String cmd: alphaList) {
                Reference<Command> handler = handlerMap.get(cmd);
                if (!processed.contains(handler)) {
                    processed.add(handler);
                } else {
                    continue;
                }
                ServiceInfo si = servicesRef.get().getServiceInfo(handler);
                assert null != si && si.exists();
                final StringBuilder sb = new StringBuilder();
                final List<String> names = si.getNameAliases();
                for (String name : names) {
                    if (sb.length()>0) {
                        sb.append(" | ");
                    }
                    sb.append(name);
                }

                writer.print(" ");
                writer.print(sb.toString());

                // The names column is padded to 38 characters after one leading space. For "help"
                // (4 characters), 34 spaces follow. A list of 35 or more characters ends the line,
                // and the description then starts on a new line after 38 spaces.
                if (sb.length()>=35) {
                    writer.println();
                    sb.setLength(0);
                }
                for (int i = sb.length(); i<38; i++) {
                    writer.print(" ");
                }
                writer.println(handler.get().getShortUsage());
            }
        }

        // Returns false whether or not anything was printed.
        return false;
    }


    @Override
    public boolean preStartup(PrintWriter writer, PrintWriter errWriter, String[] args, int argPos) {
        showUsage(writer);
        // Returning false stops the remaining pre-startup handlers once the listing is printed.
        return false;
    }

    @Override
    public Object execute(PrintWriter out, PrintWriter err, String... args) {
        showUsage(out);
        // Output goes only to the writer; there is no result value.
        return null;
    }
}
