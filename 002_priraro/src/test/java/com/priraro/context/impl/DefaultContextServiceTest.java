package com.priraro.context.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.priraro.context.api.Context;
import com.priraro.context.api.ContextService;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class DefaultContextServiceTest {

  private final ContextService svc = new DefaultContextService();

  @Test
  public void runInContextCarriesValuesAndRestoresTheOuterContext() {
    final Context outer = svc.createBuilder()
        .attribute(Context.Type.CONVERSATION, "X-Magnet-Correlation-id", "42")
        .attribute(Context.Type.TRANSIENT, "_forceStackTrace", Boolean.TRUE).build();
    final AtomicReference<Context> seen = new AtomicReference<Context>();
    svc.runInContext(outer, new Runnable() {
      @Override
      public void run() {
        seen.set(svc.getCurrentContext());
        // A context built inside inherits the conversation values, not the transient ones.
        Context inner = svc.createBuilder().build();
        assertEquals("42", inner.getFirstAttribute(Context.Type.CONVERSATION,
            "X-Magnet-Correlation-id"));
        assertNull(inner.getFirstAttribute(Context.Type.TRANSIENT, "_forceStackTrace"));
      }
    });
    assertSame(outer, seen.get());
    assertEquals(Boolean.TRUE, seen.get().getFirstAttribute(Context.Type.TRANSIENT,
        "_forceStackTrace"));
    assertNull(svc.getCurrentContext());
  }

  @Test
  public void callInContextReturnsTheValueSeenInItsContext() throws Exception {
    Context ctx = svc.createBuilder().id("c1")
        .attribute(Context.Type.CONVERSATION, "user", "ann").build();
    String result = svc.callInContext(ctx, new Callable<String>() {
      @Override
      public String call() {
        Context cur = svc.getCurrentContext();
        return cur.getId() + ":" + cur.getMap(Context.Type.CONVERSATION).get("user");
      }
    });
    assertEquals("c1:ann", result);
  }
}
