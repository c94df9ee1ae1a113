/*
 * Collects the options for one REST example through chained setters and turns them into a
 * container builder on build(). Unset options stay null and are passed to the parent as null. Only
 * the request is required; a missing response is fetched through the parent.
 */
package com.priraro.langpack.builder.rest;

import com.priraro.common.PlatformRuntimeException;

import java.io.IOException;

/**
 * A helping class to assist the creation of example through providing its options
 */
public class RestExampleBuilder implements RestLangPackContainerEntry
{
  /**
   * Receives the final createByExample call and supplies a response when none is set.
   */
  private final RestLangPackBuilderIface parent;
  private String request;
  private String response;
  private String methodName;
  private String description;
  private String rootRestPath;
  private RestLangPackBuilderIface.ContentType contentType;

  public RestExampleBuilder(RestLangPackBuilderIface parent)
  {
    this.parent = parent;
  }

  /**
   * Each setter overwrites the previous value and returns this for chaining.
   */
  @Override
  public RestLangPackContainerEntry request(String request)
  {
    this.request = request;
    return this;
  }

  @Override
  public RestLangPackContainerEntry response(String exampleResponse)
  {
    this.response = exampleResponse;
    return this;
  }

  @Override
  public RestLangPackContainerEntry methodName(String methodName)
  {
    this.methodName = methodName;
    return this;
  }

  @Override
  public RestLangPackContainerEntry description(String description)
  {
    this.description = description;
    return this;
  }

  @Override
  public RestLangPackContainerEntry rootRestPath(String rootRestPath)
  {
    this.rootRestPath = rootRestPath;
    return this;
  }

  @Override
  public RestLangPackContainerEntry expectContentType(RestLangPackBuilderIface.ContentType contentType)
  {
    this.contentType = contentType;
    return this;
  }

  /**
   * Throws IllegalStateException without a request, so request() must be called before build().
   */
  @Override
  public RestLangPackContainerBuilder build()
  {
    if (null == request)
    {
      throw new IllegalStateException("request is required");
    }
    // With RestLangPackBuilder as parent, the request is treated as a URL and its response is read
    // from it; an IOException is rethrown as PlatformRuntimeException.
    if (null == response)
    {
      try
      {
        response = parent.getRequestToResponse(request);
      }
      catch (IOException e)
      {
        throw new PlatformRuntimeException(e);
      }
    }
    return parent.createByExample(methodName, request, response, contentType, description, rootRestPath);
  }
}
