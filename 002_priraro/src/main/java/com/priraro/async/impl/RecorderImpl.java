package com.priraro.async.impl;

import com.priraro.async.file.FileCache;
import com.priraro.async.spi.Tuple;
import com.priraro.async.spi.impl.AbstractAsyncExternalizableExecutor;
import com.priraro.attributes.api.Data;
import com.priraro.common.PlatformException;
import com.priraro.common.PlatformRuntimeException;
import com.priraro.common.api.Reference;
import com.priraro.controller.marshalling.ControllerParametersEntity;
import com.priraro.model.spi.marshallers.Marshaller;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Used to record a method invocation in such a way that it is easier to programatically process, as
 * well as ensure that the method being invoked is declared on the recorded type.
 *
 * @param <T> The Class type that is being recorded
 */
public class RecorderImpl<T> implements InvocationHandler, Recorder {
  /**
   * The type whose methods, including inherited ones, are recorded. Calls declared on any other type, such as
   * Recorder or Object, run against this handler instead.
   */
  private final Class<T> classType;
  private final String name;

  /**
   * Stays null until the first recorded call. Nothing resets it, so each recorder captures exactly
   * one invocation.
   */
  private Method invokedMethod;
  private Object[] args;

  private final Marshaller<ControllerParametersEntity> marshaller;
  private final Reference<FileCache> fileCache;


  public RecorderImpl(Class<T> classType,
                      Marshaller<ControllerParametersEntity> marshaller,
                      Reference<FileCache> fileCache) {
    // A null name means getInvokedMethodName returns the bare "class#method" form with no prefix.
    this(classType, null, marshaller, fileCache);
  }

  /**
   * Creates a recorder that can be used to record a single method invocation call by capturing the
   * arguments of that single method call.
   *
   * @param classType the class type
   * @param name      an optional name to define with this recording
   * @param marshaller the {@link Marshaller} to use for parameters/results
   * @param fileCache the {@link FileCache} to use for large parameters/results
   */
  public RecorderImpl(Class<T> classType, String name,
                      Marshaller<ControllerParametersEntity> marshaller,
                      Reference<FileCache> fileCache) {
    this.classType = classType;
    this.name = name;

    this.marshaller = marshaller;
    this.fileCache = fileCache;
  }

  @SuppressWarnings("SuspiciousInvocationHandlerImplementation")
  @Override
  public synchronized Object invoke(Object o, Method method, Object[] args) throws Throwable {
    // only allow any method invocations on this proxy if it's called from the same class type, or
    // if we're invoking one of our Recorder methods
    try {
      // Recorder getters and Object methods like toString or hashCode pass through to this
      // instance, so reading the recording never counts as the recorded call.
      if (method.getDeclaringClass() == Object.class
          || !method.getDeclaringClass().isAssignableFrom(classType)) {
        return method.invoke(this, args);
      } else {
        // Confirms the method is declared on or inherited by classType; a NoSuchMethodException here
        // becomes the PlatformRuntimeException below.
        Method verify = classType.getMethod(method.getName(), method.getParameterTypes());
        assert (null != verify);
      }
    } catch (NoSuchMethodException e) {
      throw new PlatformRuntimeException("the invoked method must be of type " + classType, e);
    } catch (InvocationTargetException e) {
      throw e.getCause();
    }

    // The check and the assignment both sit inside this synchronized method, so two racing calls
    // cannot both be recorded.
    if (null != invokedMethod) {
      throw new PlatformRuntimeException("only a single method invocation is permitted");
    }
    invokedMethod = method;
    this.args = args;

    // The value returned to the caller is only a placeholder; the real call happens later from the
    // recorded name and arguments.
    Class<?> retType = method.getReturnType();
    if (retType.isPrimitive()) {
      // the default value of the primitive type, so the proxy can unbox it
      return (void.class == retType) ? null : Array.get(Array.newInstance(retType, 1), 0);
    } else {
      return null;
    }
  }

  /**
   * Guard used by every accessor, so reading before the proxy was called fails with a checked
   * exception instead of a NullPointerException.
   */
  protected void assertHasMethod() throws PlatformException {
    if (null == invokedMethod) {
      throw new PlatformException("no method invoked on type " + classType);
    }
  }

  @Override
  public String getInvokedMethodName() throws PlatformException {
    assertHasMethod();
    // For example, name "batch", class a.B and method run give "batch:a.B#run".
    StringBuilder callName = new StringBuilder(128);
    if (null != name) {
      callName.append(name).append(":");
    }
    callName.append(classType.getName()).append("#").append(invokedMethod.getName());
    return callName.toString();
  }

  @Override
  public Class<?>[] getInvokedMethodArgTypes() throws PlatformException {
    assertHasMethod();
    return invokedMethod.getParameterTypes();
  }

  public Class<?> getInvokedMethodResultType() throws PlatformException {
    assertHasMethod();
    Class<?> c = invokedMethod.getReturnType();
    // Both void and Void report null, so callers treat "no result" uniformly.
    return ((void.class == c) || (Void.class == c)) ? null : c;
  }

  @Override
  public Tuple<String, Data, Data, String> getInvokedMethodArgsAndArgTypes() throws PlatformException {
    // Called first so that an unrecorded recorder fails before any type lookups.
    Object[] args = getInvokedMethodArgs();
    Class<?>[] argTypes = getInvokedMethodArgTypes();
    Class<?> resultType = getInvokedMethodResultType();
    return AbstractAsyncExternalizableExecutor.argsToData(getInvokedMethodName(), args, argTypes, resultType,
        marshaller, fileCache, null, null);
  }

  @Override
  public Object[] getInvokedMethodArgs() throws PlatformException {
    if (null == invokedMethod) {
      throw new PlatformException("no method invoked on type " + classType);
    }
    // This is the array the proxy received, which is null for a method with no parameters.
    return args;
  }

  /**
   * Creates a proxy object that will intercept the method, and attributes to that method call
   * ''in-order''
   * <p/>
   * This proxy will only allow a single method invocation, and the method on the proxy must be
   * defined on the recorded type.
   *
   * @return A proxy object that will record a method and it's parameters for later use.
   */
  public T createProxy() {
    // The proxy also implements Recorder, so the caller can cast it back to read what was
    // recorded. Proxy requires classType to be an interface visible from this class loader.
    return (T) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class[]{classType, Recorder.class},
        this);
  }
}
