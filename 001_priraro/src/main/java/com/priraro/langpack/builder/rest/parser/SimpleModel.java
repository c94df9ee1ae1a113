package com.priraro.langpack.builder.rest.parser;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One REST example read from an example file: a named request and its response.
 */
public class SimpleModel {

  private String name;
  private String requestUrl;
  private String requestContentType;
  private String requestBody;
  private final Map<String, String> requestHeaders = new LinkedHashMap<String, String>();
  private String responseContentType;
  private String responseBody;
  private final Map<String, String> responseHeaders = new LinkedHashMap<String, String>();

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getRequestUrl() {
    return requestUrl;
  }

  public void setRequestUrl(String requestUrl) {
    this.requestUrl = requestUrl;
  }

  public void setRequestContentType(String requestContentType) {
    this.requestContentType = requestContentType;
  }

  public String getRequestBody() {
    return requestBody;
  }

  public void setRequestBody(String requestBody) {
    this.requestBody = requestBody;
  }

  public Map<String, String> getRequestHeaders() {
    return requestHeaders;
  }

  /**
   * @param line a header line, "Name: value"
   */
  public void addRequestHeader(String line) {
    addHeader(requestHeaders, line);
  }

  public String getResponseContentType() {
    return responseContentType;
  }

  public void setResponseContentType(String responseContentType) {
    this.responseContentType = responseContentType;
  }

  public String getResponseBody() {
    return responseBody;
  }

  public void setResponseBody(String responseBody) {
    this.responseBody = responseBody;
  }

  public Map<String, String> getResponseHeaders() {
    return responseHeaders;
  }

  /**
   * @param line a header line, "Name: value"
   */
  public void addResponseHeader(String line) {
    addHeader(responseHeaders, line);
  }

  /**
   * A line without ":" is a header without value.
   */
  private static void addHeader(Map<String, String> headers, String line) {
    int pos = line.indexOf(':');
    if (pos < 0) {
      headers.put(line.trim(), "");
    } else {
      headers.put(line.substring(0, pos).trim(), line.substring(pos + 1).trim());
    }
  }
}
