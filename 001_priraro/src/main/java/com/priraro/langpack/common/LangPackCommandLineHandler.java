package com.priraro.langpack.common;

import com.priraro.cmdline.Command;
import com.priraro.cmdline.ToolRelated;
import com.priraro.cmdline.common.AbstractCommandLineHandler;
import com.priraro.common.PlatformRuntimeException;
import com.priraro.inject.NamedAlias;

import java.io.PrintWriter;
import java.util.Arrays;

import javax.inject.Singleton;

/**
 * The "-langpackGen" switch: runs the generator once the platform has started, with the arguments
 * that follow the switch.
 */
@Singleton
@NamedAlias(LangPackGeneratorStarter.CML_ALIAS)
public class LangPackCommandLineHandler extends AbstractCommandLineHandler implements Command, ToolRelated {

  @Override
  public String getShortUsage() {
    return LogMessagesSingleton.getResources().genLangpackMessage();
  }

  @Override
  public String getLongUsage() {
    return LogMessagesSingleton.getResources().genLangpackLongMessage();
  }

  @Override
  public boolean postStarted(PrintWriter out, PrintWriter err, String[] args, int argPos) {
    execute(out, err, Arrays.copyOfRange(args, argPos + 1, args.length));
    return true;
  }

  /**
   * @return false, as the generator's start does; errors are printed to err and thrown
   */
  @Override
  public Object execute(PrintWriter out, PrintWriter err, String... args) {
    try {
      return new LangPackGeneratorStarter().start(args);
    } catch (Exception e) {
      err.println(e.getMessage());
      throw (e instanceof RuntimeException) ? (RuntimeException) e : new PlatformRuntimeException(e);
    }
  }
}
