package com.priraro.cmdline.common;

import com.priraro.cmdline.CommandLineHandler;

import java.io.PrintWriter;

/**
 * Base for command-line handlers: every phase lets the start go on unless a subclass overrides it.
 */
public abstract class AbstractCommandLineHandler extends AbstractCommandLike implements CommandLineHandler {

    @Override
    public boolean preStartup(PrintWriter out, PrintWriter err, String[] args, int argPos) {
        return true;
    }

    @Override
    public boolean init(PrintWriter out, PrintWriter err, String[] args, int argPos) {
        return true;
    }

    @Override
    public boolean postStarted(PrintWriter out, PrintWriter err, String[] args, int argPos) {
        return true;
    }
}
