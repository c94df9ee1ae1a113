/*
 * Fluent interface for describing one REST example: request, response, method name, description,
 * root path and expected content type. build returns the RestLangPackContainerBuilder that
 * received the example.
 */
package com.priraro.langpack.builder.rest;

public interface RestLangPackContainerEntry {

    public RestLangPackContainerEntry request(String request);

    public RestLangPackContainerEntry response(String response);

    public RestLangPackContainerEntry methodName(String methodName);

    public RestLangPackContainerEntry description(String description);

    public RestLangPackContainerEntry rootRestPath(String rootRestPath);

    public RestLangPackContainerEntry expectContentType(RestLangPackBuilderIface.ContentType contentType);

    public RestLangPackContainerBuilder build();
}
