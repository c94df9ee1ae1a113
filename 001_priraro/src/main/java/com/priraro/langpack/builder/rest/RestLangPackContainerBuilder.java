/*
 * Collects REST methods from example requests and responses into one RestLangPackContainer. Each
 * add call parses the request with ParsedRequest and the response with ParsedResponse. It merges
 * both raw attribute schemas into the container by name, then builds a controller method with its
 * path, return type, content types and parameters. The same ControllerSchemaImpl.Builder instance
 * is handed to the container and to every method builder. The createByExample overloads all end in
 * add, and build returns a clone of the container; both add and build are synchronized on the
 * builder.
 */
package com.priraro.langpack.builder.rest;

import com.priraro.attributes.api.AttributeSchemaBuilder;
import com.priraro.common.PicoUtils;
import com.priraro.common.Utils;
import com.priraro.connection.restlike.MagnetRestLikeConnectionService;
import com.priraro.controller.schema.spi.ControllerParam;
import com.priraro.controller.schema.spi.common.ControllerMethodImpl;
import com.priraro.controller.schema.spi.common.ControllerSchemaImpl;
import com.priraro.i18n.PlatformLogMessages;
import com.priraro.langpack.builder.rest.parser.ParsedRequest;
import com.priraro.langpack.builder.rest.parser.ParsedResponse;
import com.priraro.langpack.common.LangPackUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

public class RestLangPackContainerBuilder implements RestLangPackBuilderIface {

    /**
     * Holder class, so the PlatformLogMessages lookup runs only when Lazy is first accessed,
     * following Java's class initialization rules.
     */
    public static class Lazy {
        public static final LogMessages LOG = PlatformLogMessages.get(LogMessages.class);
    }

    /**
     * The controller name is kept exactly as given; create, by contrast, passes it through
     * LangPackUtils.upperFirstLetter.
     */
    public static RestLangPackContainerBuilder getBuilder(String name) {
        return new RestLangPackContainerBuilder(name, ControllerSchemaImpl.getBuilder());
    }

    /**
     * Holds every schema merged by add; it is built on the same schema builder stored in the next
     * field.
     */
    private final RestLangPackContainer container;
    private final ControllerSchemaImpl.Builder     controllerSchemaBuilder;

    protected RestLangPackContainerBuilder(String controllerName, ControllerSchemaImpl.Builder controllerSchemaBuilder) {
        this.container = new RestLangPackContainer(controllerName, controllerSchemaBuilder);
        this.controllerSchemaBuilder = controllerSchemaBuilder;
    }

    /**
     * The example URL becomes the request URL and the status is HTTP_STATUS_OK. Request content
     * type, request body, request headers and response headers are all null.
     */
    protected static RestLangPackContainerBuilder create(String controllerName,
                                                         ControllerSchemaImpl.Builder controllerSchemaBuilder,
                                                         String methodName, String requestExample, String responseExample,
                                                         ContentType expectedContentType, String description, String rootRestPath) {
        return create(controllerName, controllerSchemaBuilder, methodName, description, rootRestPath,
                requestExample, null, null, null,
                MagnetRestLikeConnectionService.HTTP_STATUS_OK, expectedContentType, responseExample, null);
    }

    /**
     * Creates a fresh builder holding a single method; several methods are added by chaining add
     * on the returned builder.
     */
    protected static RestLangPackContainerBuilder create(String controllerName,
                                                         ControllerSchemaImpl.Builder controllerSchemaBuilder,
                                                         String methodName, String description, String rootRestPath,
                                                         String requestUrl, ContentType requestContentType, String requestBody, Map<String, String> requestHeaders,
                                                         int responseCode, ContentType responseContentType, String responseBody, Map<String, String> responseHeaders) {
        RestLangPackContainerBuilder builder = new RestLangPackContainerBuilder(
            LangPackUtils.upperFirstLetter(controllerName), controllerSchemaBuilder);
        return builder.add(methodName, description, rootRestPath,
            requestUrl, requestContentType, requestBody, requestHeaders,
            responseCode, responseContentType, responseBody, responseHeaders);
    }

    /**
     * Synchronized because container.merge and the shared schema builder are changed step by step,
     * and build must not take a snapshot between those steps.
     */
    protected synchronized RestLangPackContainerBuilder add(String methodName, String description, String rootRestPath,
                                               String requestUrl, ContentType requestContentType, String requestBody,
                                               Map<String, String> requestHeaders,
                                                   int responseCode, ContentType responseContentType, String responseBody,
                                                   Map<String, String> responseHeaders) {
        // The method name's first letter goes through lowerFirstLetter. ParsedRequest then derives
        // the HTTP method type, names, paths and parameters from the URL, body and headers.
        ParsedRequest request = new ParsedRequest(
            LangPackUtils.lowerFirstLetter(methodName), requestUrl,
            requestContentType, requestBody, requestHeaders);
        // The response is parsed under the request's base method name, so the response schemas are
        // keyed to the request's method.
        ParsedResponse response = ParsedResponse.parse(
            request.getBaseMethodName(), responseBody, responseContentType);

        // Request schemas are merged first, then response schemas. A key already present, from
        // this call or an earlier add, goes through container.merge again rather than being added
        // twice.
        for (Map.Entry<String, AttributeSchemaBuilder> e : request
            .getRawSchemaMap().entrySet()) {
            container.merge(e.getKey(), e.getValue());
        }

        for (Map.Entry<String, AttributeSchemaBuilder> e : response
            .getRawSchemaMap().entrySet()) {
            container.merge(e.getKey(), e.getValue());
        }

        ControllerMethodImpl.Builder controllerBuilder = ControllerMethodImpl.getBuilder(controllerSchemaBuilder);
        controllerBuilder.method(request.getMethodType());
        controllerBuilder.name(request.getMethodName());
        controllerBuilder.description(PicoUtils.isStringNotEmpty(description) ? description : "Generated from URL " + requestUrl);
        // With rootRestPath "api" and template params, the path is "api/" plus the original path
        // without context. With "api" and no template params it is "api/" plus the method name,
        // e.g. "api/getUsers". With no root path it is the original path.
        StringBuilder pathBuilder = new StringBuilder();
        if (PicoUtils.isStringNotEmpty(rootRestPath)) {
            pathBuilder.append(rootRestPath).append("/");
            if (request.getTemplateParams().size() > 0) {
                pathBuilder.append(request.getOriginalPathWithoutContext());
            } else {
                pathBuilder.append(request.getMethodName());
            }
        } else {
            pathBuilder.append(request.getOriginalPath());
        }
        controllerBuilder.path(pathBuilder.toString());
        controllerBuilder.originalName(request.getMethodName());
        // A list response sets both the generic type and the outer type; any other response sets
        // only the outer type.
        if (response.isListType()) {
            controllerBuilder.genericReturnType(response.getGenericOutterType());
            controllerBuilder.returnType(response.getOutterType());
        } else {
            controllerBuilder.returnType(response.getOutterType());
        }
        controllerBuilder.httpRequestTemplate(request.getHttpRequestTemplate());
        // The consumes and produces values are set only when a content type was supplied.
        if (null != requestContentType) {
            controllerBuilder.consumes(convertContentType(requestContentType));
        }
        if (null != responseContentType) {
            controllerBuilder.produces(convertContentType(responseContentType));
        }
        // Parameters are added in this order: template, query, form, headers, then body. Every one
        // except body is typed as String.
        if (null != request.getTemplateParams()) {
            for (String param : request.getTemplateParams()) {
                request.addParamFor(param, ControllerParam.STYLE.TEMPLATE, null, String.class, controllerBuilder);
            }
        }
        if (null != request.getQueryParams()) {
            for (String param : request.getQueryParams()) {
                request.addParamFor(param, ControllerParam.STYLE.QUERY, null, String.class, controllerBuilder);
            }
        }
        if (null != request.getFormParams()) {
            for (String param : request.getFormParams()) {
                request.addParamFor(param, ControllerParam.STYLE.FORM, null, String.class, controllerBuilder);
            }
        }
        if (null != request.getHeaders()) {
            for (String param : request.getHeaders()) {
                request.addParamFor(param, ControllerParam.STYLE.HEADER, null, String.class, controllerBuilder);
            }
        }
        // The body parameter is named "body", uses PLAIN style and takes the request's outer type.
        // It is added only when the request has such a type.
        if (null != request.getOutterType()) {
            request.addParamFor("body", ControllerParam.STYLE.PLAIN, request.getOutterType(), null, controllerBuilder);
        }

        // Returning this lets callers chain further add calls before build.
        controllerBuilder.build();

        return this;
    }

    /**
     * Taken under the same lock as add, so the clone never reflects a half-finished add.
     */
    public synchronized RestLangPackContainer build() {
        return this.container.clone();
    }

    @Override
    public RestLangPackContainerEntry createByExample() {
        return new RestExampleBuilder(this);
    }

    @Override
    public RestLangPackContainerBuilder createByExample(String request) throws IOException {
        return createByExample(null, request, getUrlResponse(request));
    }

    @Override
    public String getRequestToResponse(String request) throws IOException {
        return getUrlResponse(request);
    }

    /**
     * Opens an input-only connection and returns the whole body as a string. Any URL, connection
     * or read failure propagates as IOException.
     */
    static String getUrlResponse(String request) throws IOException {
        URL url = new URL(request);
        URLConnection conn = url.openConnection();
        conn.setDoInput(true);
        conn.setDoOutput(false);
        InputStream is = conn.getInputStream();
        return Utils.readCompletely(is);
    }

    @Override
    public RestLangPackContainerBuilder createByExample(String exampleRequest,
                                                        String exampleResponse) {
        return createByExample(null, exampleRequest, exampleResponse);
    }

    /**
     * Null description and root path mean the description falls back to the URL text and the path
     * becomes the request's original path.
     */
    @Override
    public RestLangPackContainerBuilder createByExample(String methodName,
                                                        String exampleRequest, String exampleResponse) {
        return add(methodName, null, null,
                exampleRequest, null, null,
                null, MagnetRestLikeConnectionService.HTTP_STATUS_OK, null, exampleResponse, null);
    }

    /**
     * Passes -1 as the response code. The single content type is applied to the response only; the
     * request content type stays null.
     */
    @Override
    public RestLangPackContainerBuilder createByExample(String methodName,
                                                        String exampleRequest, String exampleResponse,
                                                        ContentType contentType,
                                                        String description, String rootRestPath) {
        return createByExample(methodName, description, rootRestPath,
            exampleRequest, null, null,
            null, -1, contentType, exampleResponse, null);
    }

    @Override
    public RestLangPackContainerBuilder createByExample(String methodName, String description, String rootRestPath,
                                                        String requestUrl, ContentType requestContentType, String requestBody, Map<String, String> requestHeaders,
                                                        int responseCode, ContentType responseContentType, String responseBody, Map<String, String> responseHeaders) {
        return add(methodName, description, rootRestPath,
            requestUrl, requestContentType, requestBody, requestHeaders,
            responseCode, responseContentType, responseBody, responseHeaders);
    }

    /**
     * Maps JSON, FORM and TEXT to MIME strings. Any other value yields null, which the caller
     * passes on as is.
     */
    private String convertContentType(ContentType type) {
        switch (type) {
            case JSON:
                return "application/json";
            case FORM:
                return "application/x-www-form-urlencoded";
            case TEXT:
                return "text/plain";
            default:
                return null;
        }
    }
}
