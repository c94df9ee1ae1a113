package com.priraro.i18n;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Invocation handler of a bundle proxy. A void method logs its formatted message through the
 * java.util.logging logger named after the bundle and hands the record to the global handlers;
 * a String method returns the formatted text; a Throwable method returns a new instance of its
 * return type with the text as message.
 */
public class MessageInvoker implements InvocationHandler {

  /** Handlers that receive every record of every bundle. */
  private static final CopyOnWriteArrayList<Handler> GLOBAL_HANDLERS =
      new CopyOnWriteArrayList<Handler>();

  private final Class<?> bundle;

  private final Logger logger;

  /** Log counts of the methods carrying {@link LimitInvocations}. */
  private final ConcurrentMap<Method, AtomicInteger> counts =
      new ConcurrentHashMap<Method, AtomicInteger>();

  public MessageInvoker(Class<?> bundle) {
    this.bundle = bundle;
    this.logger = Logger.getLogger(bundle.getName());
  }

  /**
   * Adds a handler that receives every record logged by any bundle; adding it again has no
   * effect.
   */
  public static void addGlobalHandler(Handler handler) {
    GLOBAL_HANDLERS.addIfAbsent(handler);
  }

  @Override
  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
    if (Object.class == method.getDeclaringClass()) {
      if ("equals".equals(method.getName())) {
        return proxy == args[0];
      }
      return "hashCode".equals(method.getName()) ? System.identityHashCode(proxy)
          : "bundle " + bundle.getName();
    }
    String text = format(method, args);
    Class<?> type = method.getReturnType();
    if (String.class == type) {
      return text;
    }
    Throwable thrown = thrownOf(method, args);
    if (Throwable.class.isAssignableFrom(type)) {
      return newThrowable(type, text, thrown);
    }
    LimitInvocations limit = method.getAnnotation(LimitInvocations.class);
    if (null == limit || count(method).getAndIncrement() < limit.value()) {
      log(method, text, thrown);
    }
    return null;
  }

  /**
   * The {@link Resource} or {@link Message} pattern formatted with the arguments; without either,
   * the method name followed by the arguments.
   */
  protected String format(Method method, Object[] args) {
    String pattern = null;
    Resource res = method.getAnnotation(Resource.class);
    Message msg = method.getAnnotation(Message.class);
    if (null != res) {
      pattern = res.value();
    } else if (null != msg) {
      pattern = msg.value();
    }
    if (null == pattern) {
      return null == args ? method.getName() : method.getName() + " " + Arrays.toString(args);
    }
    return new MessageFormat(pattern).format(null == args ? new Object[0] : args);
  }

  protected void log(Method method, String text, Throwable thrown) {
    Severity severity = method.getAnnotation(Severity.class);
    java.util.logging.Level level = null == severity ? java.util.logging.Level.INFO
        : java.util.logging.Level.parse(severity.value().name());
    LogRecord rec = new LogRecord(level, text);
    rec.setLoggerName(logger.getName());
    rec.setSourceClassName(bundle.getName());
    rec.setSourceMethodName(method.getName());
    rec.setThrown(thrown);
    logger.log(rec);
    for (Handler handler : GLOBAL_HANDLERS) {
      if (handler.isLoggable(rec)) {
        handler.publish(rec);
      }
    }
  }

  /**
   * The argument of the parameter marked {@link Thrown}; else, for a method marked so, its first
   * throwable argument.
   */
  private static Throwable thrownOf(Method method, Object[] args) {
    if (null == args) {
      return null;
    }
    Annotation[][] annos = method.getParameterAnnotations();
    for (int i = 0; i < args.length; i++) {
      for (Annotation anno : annos[i]) {
        if (anno instanceof Thrown && args[i] instanceof Throwable) {
          return (Throwable) args[i];
        }
      }
    }
    if (method.isAnnotationPresent(Thrown.class)) {
      for (Object arg : args) {
        if (arg instanceof Throwable) {
          return (Throwable) arg;
        }
      }
    }
    return null;
  }

  private static Object newThrowable(Class<?> type, String text, Throwable cause)
      throws ReflectiveOperationException {
    if (type.isAssignableFrom(RuntimeException.class)) {
      return new RuntimeException(text, cause);
    }
    try {
      Constructor<?> ctor = type.getConstructor(String.class, Throwable.class);
      return ctor.newInstance(text, cause);
    } catch (NoSuchMethodException e) {
      Throwable t = (Throwable) type.getConstructor(String.class).newInstance(text);
      return null == cause ? t : t.initCause(cause);
    }
  }

  private AtomicInteger count(Method method) {
    AtomicInteger count = counts.get(method);
    if (null == count) {
      count = new AtomicInteger();
      AtomicInteger prev = counts.putIfAbsent(method, count);
      if (null != prev) {
        count = prev;
      }
    }
    return count;
  }
}
