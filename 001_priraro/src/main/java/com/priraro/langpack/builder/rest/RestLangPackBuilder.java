/*
 * Entry point that creates REST example containers for one named controller. Every createByExample
 * overload ends in RestLangPackContainerBuilder.create with the same controller schema builder, so
 * all examples built from one instance feed a single controller schema. The no-argument overload
 * returns a RestExampleBuilder that calls back into this class.
 */
package com.priraro.langpack.builder.rest;

import com.priraro.controller.schema.spi.common.ControllerSchemaImpl;
import com.priraro.core.NanoServices;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

/**
 * The builder to create example container from rest client
 */
public class RestLangPackBuilder implements RestLangPackBuilderIface
{
  private final NanoServices services;
  private final String controllerName;
  /**
   * One schema builder per instance, shared by every container this builder creates.
   */
  private final ControllerSchemaImpl.Builder controllerSchemaBuilder = ControllerSchemaImpl.getBuilder();
  private PrintWriter writer;
  private boolean verbose;

  /**
   * Names the schema's interface after the controller at construction time; instances are meant to
   * come from getBuilder.
   */
  protected RestLangPackBuilder(String controllerName)
  {
    this.services = NanoServices.getGlobalInstance();
    assert null != services;
    this.controllerName = controllerName;
    controllerSchemaBuilder.interfaceClassName(controllerName);
  }

  /**
   * Stores a diagnostic writer and verbosity flag and returns this for chaining.
   */
  public RestLangPackBuilder diagWriter(PrintWriter writer, boolean verbose)
  {
    this.writer = writer;
    this.verbose = verbose;
    return this;
  }

  public static RestLangPackBuilder getBuilder(String controllerName)
  {
    return new RestLangPackBuilder(controllerName);
  }

  @Override
  public RestLangPackContainerEntry createByExample()
  {
    return new RestExampleBuilder(this);
  }

  /**
   * Treats the request as a URL, reads its response right away, and builds with no method name; an
   * IOException from the read propagates to the caller.
   */
  @Override
  public RestLangPackContainerBuilder createByExample(String request) throws IOException
  {
    String response = RestLangPackContainerBuilder.getUrlResponse(request);
    return createByExample(null, request, response);
  }

  @Override
  public String getRequestToResponse(String request) throws IOException
  {
    return RestLangPackContainerBuilder.getUrlResponse(request);
  }

  @Override
  public RestLangPackContainerBuilder createByExample(String exampleRequest, String exampleResponse)
  {
    return createByExample(null, exampleRequest, exampleResponse);
  }

  /**
   * Fills the content type, description and root path with null.
   */
  @Override
  public RestLangPackContainerBuilder createByExample(String methodName, String exampleRequest,
      String exampleResponse)
  {
    return createByExample(methodName, exampleRequest, exampleResponse, null, null, null);
  }

  @Override
  public RestLangPackContainerBuilder createByExample(String methodName, String exampleRequest,
      String exampleResponse, ContentType expectedContentType, String description, String rootRestPath)
  {
    return RestLangPackContainerBuilder.create(controllerName, controllerSchemaBuilder,
        methodName, exampleRequest, exampleResponse, expectedContentType, description, rootRestPath);
  }

  /**
   * Takes request and response parts separately, with headers, content types and a status code,
   * instead of a single request and response text.
   */
  @Override
  public RestLangPackContainerBuilder createByExample(String methodName, String description, String rootRestPath, String requestUrl,
      ContentType requestContentType, String requestBody, Map<String, String> requestHeaders, int responseCode,
      ContentType responseContentType, String responseBody, Map<String, String> responseHeaders)
  {
    return RestLangPackContainerBuilder.create(controllerName, controllerSchemaBuilder,
        methodName, description, rootRestPath, requestUrl, requestContentType, requestBody, requestHeaders, responseCode, responseContentType,
        responseBody, responseHeaders);
  }
}
