package com.priraro.cmdline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.priraro.cmdline.impl.CommandsCommandLineHandler;
import com.priraro.common.api.Reference;
import com.priraro.core.ManagedServices;
import com.priraro.core.NanoServices;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class CommandLineStarterTest {

  // the handler writes to the System.out of when it was created
  private static final ByteArrayOutputStream buf = new ByteArrayOutputStream();
  private static PrintStream stdout;

  @BeforeClass
  public static void captureOut() {
    stdout = System.out;
    System.setOut(new PrintStream(buf, true));
  }

  @AfterClass
  public static void restoreOut() {
    System.setOut(stdout);
    ManagedServices platform = ManagedServices.resume();
    if (null != platform) {
      platform.stop(null);
    }
  }

  @Test
  public void commandsListsRegisteredCommands() {
    buf.reset();
    assertFalse(CommandLineStarter.start(new String[] { "-commands" }));
    String printed = new String(buf.toByteArray(), StandardCharsets.UTF_8);
    assertTrue(printed, printed.contains(" commands | usage"));
    assertTrue(printed, printed.contains(" langpackGen"));
  }

  @Test
  public void unknownSwitchGoesToUsage() {
    CommandLineStarter.start(new String[0]);
    RawCommandLineHandler raw = NanoServices.getGlobalInstance().lookupFirst(RawCommandLineHandler.class);
    List<Reference<CommandLineHandler>> handlers = raw.getApplicableCommandLineHandlers(new String[] { "-nosuch" });
    assertEquals(1, handlers.size());
    assertTrue(handlers.get(0).get() instanceof CommandsCommandLineHandler);
  }
}
