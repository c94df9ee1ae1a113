package com.priraro.context.impl;

import com.priraro.api.MagnetUri;
import com.priraro.common.PlatformRuntimeException;
import com.priraro.common.api.Reference;
import com.priraro.context.api.Context;
import com.priraro.context.api.ContextBuilder;
import com.priraro.context.api.ContextService;
import com.priraro.context.spi.BeforeContextRunnable;
import com.priraro.inject.Optional;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Keeps the current context in a thread local. Before work runs in a context, every
 * {@link BeforeContextRunnable} service is called with it.
 */
@Singleton
public class DefaultContextService implements ContextService {

  private final ThreadLocal<Context> current = new ThreadLocal<Context>();

  @Inject
  @Optional
  private List<Reference<BeforeContextRunnable>> befores;

  @Override
  public Context getCurrentContext() {
    return current.get();
  }

  @Override
  public ContextBuilder createBuilder() {
    return new Builder(current.get());
  }

  @Override
  public void runInContext(Context ctx, final Runnable work) {
    try {
      callInContext(ctx, new Callable<Void>() {
        @Override
        public Void call() {
          work.run();
          return null;
        }
      });
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new PlatformRuntimeException(e);
    }
  }

  @Override
  public <T> T callInContext(Context ctx, Callable<T> work) throws Exception {
    if (null == ctx) {
      return work.call();
    }
    if (null != befores) {
      for (Reference<BeforeContextRunnable> ref : befores) {
        BeforeContextRunnable before = ref.get();
        if (null != before) {
          before.runBefore(ctx);
        }
      }
    }
    Context prev = current.get();
    current.set(ctx);
    try {
      return work.call();
    } finally {
      if (null == prev) {
        current.remove();
      } else {
        current.set(prev);
      }
    }
  }

  /**
   * Without an id the context gets a new random one; without a user it takes the parent's.
   */
  private static class Builder implements ContextBuilder {

    private String id;

    private MagnetUri user;

    private Context parent;

    private final List<Object[]> attributes = new ArrayList<Object[]>();

    Builder(Context parent) {
      this.parent = parent;
    }

    @Override
    public ContextBuilder id(String id) {
      this.id = id;
      return this;
    }

    @Override
    public ContextBuilder user(MagnetUri userUri) {
      this.user = userUri;
      return this;
    }

    @Override
    public ContextBuilder parent(Context parent) {
      this.parent = parent;
      return this;
    }

    @Override
    public ContextBuilder attribute(Context.Type type, String key, Object value) {
      attributes.add(new Object[] { type, key, value });
      return this;
    }

    @Override
    public Context build() {
      MagnetUri userUri = null == user && null != parent ? parent.getUserUri() : user;
      ContextImpl ctx = new ContextImpl(null == id ? UUID.randomUUID().toString() : id, userUri);
      if (null != parent) {
        for (Map.Entry<String, Object> e : parent.getMap(Context.Type.CONVERSATION).entrySet()) {
          ctx.setAttribute(Context.Type.CONVERSATION, e.getKey(), e.getValue());
        }
      }
      for (Object[] attr : attributes) {
        ctx.setAttribute((Context.Type) attr[0], (String) attr[1], attr[2]);
      }
      return ctx;
    }
  }
}
