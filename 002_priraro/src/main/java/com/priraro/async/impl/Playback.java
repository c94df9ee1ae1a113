/*
 * Resolves a stored "[alias:]service#method" string to a registered service through Services,
 * finds the declared method with the recorded parameter types, and invokes it with the recorded
 * arguments. getNameAliases registers it under NAME, the same value that
 * InMemoryMobileAsyncPersister's action filter compares against.
 */
package com.priraro.async.impl;

import com.priraro.async.file.FileCache;
import com.priraro.async.spi.impl.AbstractAsyncExternalizableExecutor;
import com.priraro.common.PicoUtils;
import com.priraro.common.api.Reference;
import com.priraro.context.api.ContextService;
import com.priraro.core.api.Services;
import com.priraro.inject.Optional;
import com.priraro.io.FileSystem;
import com.priraro.model.spi.marshallers.MarshallerManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Re-plays an externalized async op. This class uses reflection to
 * invoke 'method name' with the given method types and arguments.
 */
@Singleton
public class Playback
  extends AbstractAsyncExternalizableExecutor
{
  public static final String NAME = "magnet-controller-playback";
  
  private Services services;
  
  @Inject
  public Playback(Services services, Reference<FileSystem> fs,
      @Optional Reference<FileCache> fc, MarshallerManager omm,
      @Optional ContextService ctxSvc)
  {
    super(fs,fc,omm,ctxSvc);
    this.services = services;
  }

  @Override
  public List<String> getNameAliases() {
    return Collections.singletonList(NAME);
  }
  
  @Override
  public Object invoke(String controllerMethodName, Class[] methodParamTypes, Object[] args) throws Throwable {
    String[] split = PicoUtils.simpleSplit(controllerMethodName, "#");
    assert 2 == split.length;
    
    String name = null;
    // Only a colon after the first character marks an alias: "rest:orders#list" gives alias "rest"
    // and service "orders", while ":orders" keeps the colon in the service name.
    int posColon = split[0].indexOf(':');
    
    if (posColon > 0) {
      name = split[0].substring(0,posColon);
      split[0] = split[0].substring(posColon+1);
    }
    
    Object controller = null;
    
    if (null != name) {
      controller = services.lookup(split[0],name);
    }
    else {
      // 1. Try the name as "rest"
      try {
        // Any exception from the "rest" lookup falls back to the default alias, passed as null.
        controller = services.lookup(split[0],"rest");
      }
      catch (Exception e) {
        // 2. Try using the default alias.
        controller = services.lookup(split[0],null);
      }
    }

    // getDeclaredMethod sees only methods declared by the controller's own class, not inherited
    // ones.
    Method method = controller.getClass().getDeclaredMethod(split[1], methodParamTypes);

    try {
      return method.invoke(controller,args);
    } catch (InvocationTargetException e) {
      Throwable cause = e.getCause();
      
      // Runtime exceptions from the target are rethrown unwrapped; checked ones stay wrapped in
      // InvocationTargetException.
      if (RuntimeException.class.isInstance(cause)) {
        throw cause;
      }
      throw e;
    }
  }
}
