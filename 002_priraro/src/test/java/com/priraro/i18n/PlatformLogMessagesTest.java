package com.priraro.i18n;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

public class PlatformLogMessagesTest {

  @LogBundle
  public interface TestMessages {
    @Code(2)
    @Severity(Level.SEVERE)
    @LimitInvocations(1)
    void once();

    @Resource("Usage: {0} [options]")
    String usage(String command);
  }

  /** Keeps the records of one bundle. */
  static class Recorder extends Handler {
    final List<LogRecord> records = new ArrayList<LogRecord>();
    final Class<?> bundle;

    Recorder(Class<?> bundle) {
      this.bundle = bundle;
    }

    @Override
    public void publish(LogRecord rec) {
      if (bundle.getName().equals(rec.getLoggerName())) {
        records.add(rec);
      }
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }
  }

  @Test
  public void bundleLogsFormattedTextAtItsLevelWithCause() {
    Class<com.priraro.langpack.common.LogMessages> bundle = com.priraro.langpack.common.LogMessages.class;
    Recorder global = new Recorder(bundle);
    Recorder logger = new Recorder(bundle);
    MessageInvoker.addGlobalHandler(global);
    Logger.getLogger(bundle.getName()).addHandler(logger);
    Exception cause = new IllegalStateException("boom");

    PlatformLogMessages.get(bundle).logError(cause);

    for (Recorder r : new Recorder[] { global, logger }) {
      assertEquals(1, r.records.size());
      LogRecord rec = r.records.get(0);
      assertEquals(java.util.logging.Level.SEVERE, rec.getLevel());
      assertEquals("ERROR : java.lang.IllegalStateException: boom", rec.getMessage());
      assertSame(cause, rec.getThrown());
    }
  }

  @Test
  public void limitedMessageLogsOnce() {
    Recorder global = new Recorder(TestMessages.class);
    MessageInvoker.addGlobalHandler(global);
    TestMessages msgs = PlatformLogMessages.get(TestMessages.class);
    msgs.once();
    msgs.once();
    assertEquals(1, global.records.size());
    assertEquals("once", global.records.get(0).getMessage());
  }

  @Test
  public void resourceReturnsItsText() {
    assertEquals("Usage: run [options]", PlatformResources.get(TestMessages.class).usage("run"));
  }
}
