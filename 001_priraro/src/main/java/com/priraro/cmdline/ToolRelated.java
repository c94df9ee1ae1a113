package com.priraro.cmdline;

/**
 * Marks a command-line handler that runs the platform as a tool, so the environment is switched to
 * the "tool" mode before its init.
 */
public interface ToolRelated {
}
