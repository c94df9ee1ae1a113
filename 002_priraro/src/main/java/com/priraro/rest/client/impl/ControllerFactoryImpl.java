/*
 * Builds client-side controllers as dynamic proxies of a controller interface, each backed by a
 * ControllerHandler that holds the interface, its schema, the connection service and the
 * connection manager. The schema is either passed in or looked up in the "client" schema factory
 * by the interface name. A third path starts from a schema and loads the interface by name. Both
 * setters must be injected before any getController call.
 */
package com.priraro.rest.client.impl;

import com.priraro.common.PlatformRuntimeException;
import com.priraro.common.api.Reference;
import com.priraro.connection.restlike.MagnetRestLikeConnectionService;
import com.priraro.connection.spi.ConnectionManager;
import com.priraro.controller.schema.spi.ControllerSchema;
import com.priraro.controller.schema.spi.ControllerSchemaFactory;
import com.priraro.controller.spi.Controller;
import com.priraro.core.api.Injector;
import com.priraro.rest.client.api.ControllerFactory;

import java.lang.reflect.Proxy;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

@Singleton
public class ControllerFactoryImpl implements ControllerFactory {
  private Reference<ControllerSchemaFactory> schemaFactory;
  private Injector injector;

  @Inject
  public void setInjector(Injector injector) {
    this.injector = injector;
  }

  @Inject
  @Named("client")
  public void setControllerSchemaFactory(Reference<ControllerSchemaFactory> factory) {
    this.schemaFactory = factory;
  }

  /**
   * Every call creates a new handler, so no two proxies share one. The injector fills the
   * handler's own dependencies before it is returned.
   */
  protected <T extends Controller> ControllerHandler getControllerHandler(Class<T> controllerClass,
      ControllerSchema controllerSchema,
      MagnetRestLikeConnectionService connection,
      ConnectionManager connMgr) {
    ControllerHandler result = new ControllerHandler(connection, controllerClass, controllerSchema, connMgr);
    injector.inject(result);
    return result;
  }

  @Override
  public <T extends Controller> T getController(Class<T> controllerClass,
      MagnetRestLikeConnectionService connection,
      ConnectionManager connMgr) {
    // The reference is resolved on every call. The key comes from Class.getName, so a nested
    // interface is looked up with '$' in its name.
    ControllerSchema controllerSchema = schemaFactory.get().getControllerSchema(controllerClass.getName());
    return getController(controllerClass, controllerSchema, connection, connMgr);
  }

  @Override
  public <T extends Controller> T getController(Class<T> controllerClass,
                                                ControllerSchema controllerSchema,
                                                MagnetRestLikeConnectionService connection,
                                                ConnectionManager connMgr) {
    // Proxy.newProxyInstance needs controllerClass to be an interface visible from its own class
    // loader; otherwise it throws IllegalArgumentException.
    final Class<?>[] controllerInterfaces = new Class[]{controllerClass};
    return (T)Proxy.newProxyInstance(controllerClass.getClassLoader(), controllerInterfaces, getControllerHandler(controllerClass, controllerSchema, connection, connMgr));
  }

  @Override
  public Controller getController(ControllerSchema schema,
                                  MagnetRestLikeConnectionService connection,
                                  ConnectionManager connMgr) {
    try {
      // Class.forName loads through this class's defining loader. The cast is unchecked, so a
      // non-Controller interface only fails at the Controller cast below.
      Class<? extends Controller> controllerClass = (Class<? extends Controller>)Class.forName(schema.getInterfaceClassName());
      final Class<?>[] controllerInterfaces = new Class[]{controllerClass};
      return (Controller)Proxy.newProxyInstance(controllerClass.getClassLoader(), controllerInterfaces, getControllerHandler(controllerClass, schema, connection, connMgr));
    } catch (ClassNotFoundException e) {
      // Wraps the checked exception so callers see only an unchecked platform error.
      throw new PlatformRuntimeException("Unable to get controller class", e);
    }
  }
}
