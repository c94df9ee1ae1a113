/*
 * Declares the ways to create REST example containers: from a request alone (its response is
 * fetched), from a request and response pair, with optional method name, content type, description
 * and root path, or from a fully split request and response. createByExample() with no arguments
 * starts a chained RestExampleBuilder instead.
 */
package com.priraro.langpack.builder.rest;

import java.io.IOException;
import java.util.Map;

/**
 * The builder to create example containers from rest client
 */
public interface RestLangPackBuilderIface
{
  /**
   * Body formats for REST examples: JSON, plain text or form data.
   */
  public static enum ContentType
  {
    JSON,
    TEXT,
    FORM
  }
  RestLangPackContainerEntry createByExample();
  RestLangPackContainerBuilder createByExample(String request) throws IOException;
  /**
   * Returns the response for a request; the implementation shown reads it from the request as a
   * URL.
   */
  String getRequestToResponse(String request) throws IOException;
  RestLangPackContainerBuilder createByExample(String exampleRequest, String exampleResponse);
  RestLangPackContainerBuilder createByExample(String methodName, String exampleRequest, String exampleResponse);
  RestLangPackContainerBuilder createByExample(String methodName, String exampleRequest, String exampleResponse, ContentType expectedContentType, String description, String rootRestPath);

  RestLangPackContainerBuilder createByExample(String methodName, String description, String rootRestPath, String requestUrl,
      ContentType requestContentType, String requestBody, Map<String, String> requestHeaders, int responseCode,
      ContentType responseContentType, String responseBody, Map<String, String> responseHeaders);
}
