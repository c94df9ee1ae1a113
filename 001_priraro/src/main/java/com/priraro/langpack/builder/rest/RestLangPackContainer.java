/*
 * Lang-pack container for REST examples, bound to a controller schema builder that is named after
 * the controller.
 */
package com.priraro.langpack.builder.rest;

import com.priraro.controller.schema.spi.common.ControllerSchemaImpl;
import com.priraro.i18n.PlatformLogMessages;
import com.priraro.langpack.common.BasicLangPackContainer;

public class RestLangPackContainer extends BasicLangPackContainer
{
  /**
   * Holds LOG in a nested class so the log bundle is looked up only when Lazy is first used.
   */
  public static class Lazy
  {
    public static final LogMessages LOG = PlatformLogMessages.get(LogMessages.class);
  }
  RestLangPackContainer()
  {
  }

  RestLangPackContainer(RestLangPackContainer another)
  {
    super(another);
  }
  /**
   * Stores the given builder in the inherited field and sets its interface name, so a builder
   * passed in is renamed to controllerName.
   */
  public RestLangPackContainer(String controllerName, ControllerSchemaImpl.Builder controllerSchemaBuilder)
  {
    this.controllerSchemaBuilder = controllerSchemaBuilder;
    controllerSchemaBuilder.interfaceClassName(controllerName);
  }

  /**
   * Copies through the copy constructor instead of Object.clone, returning the narrower
   * RestLangPackContainer type.
   */
  @Override
  public RestLangPackContainer clone()
  {
    return new RestLangPackContainer(this);
  }
}
