/*
 * Turns each call on a controller proxy into a request on a rest-like connection, and turns the
 * response back into the method's return value. The constructor pairs the interface's methods with
 * the schema's ControllerMethod entries in methodMap. invoke then looks up the entry for the
 * called method. It builds the path from the target and the template, matrix and query arguments,
 * and adds header, form, Content-Type, body and Accept data. It then executes the request and
 * either unmarshals the result or reports a failure to the injected exception handlers before
 * throwing it. The injected marshallers, restEntityManager and restExceptionHandlerRefs must be
 * set before invoke is first called.
 */
package com.priraro.rest.client.impl;

import com.priraro.api.MagnetUri;
import com.priraro.attributes.api.AttributeSchema;
import com.priraro.attributes.api.AttributeType;
import com.priraro.attributes.api.Data;
import com.priraro.common.PlatformRuntimeException;
import com.priraro.common.SimpleReference;
import com.priraro.common.api.IterableResource;
import com.priraro.common.api.Reference;
import com.priraro.config.common.NamedHandler;
import com.priraro.connection.restlike.FormEntity;
import com.priraro.connection.restlike.FormSupportingRequest;
import com.priraro.connection.restlike.MagnetRestLikeConnectionService;
import com.priraro.connection.restlike.Request;
import com.priraro.connection.restlike.Response;
import com.priraro.connection.restlike.StringEntity;
import com.priraro.connection.spi.ConnectionManager;
import com.priraro.controller.marshalling.ControllerParametersEntity;
import com.priraro.controller.marshalling.ControllerParametersEntityBuilder;
import com.priraro.controller.marshalling.PlatformExceptionInfo;
import com.priraro.controller.schema.spi.ControllerMethod;
import com.priraro.controller.schema.spi.ControllerParam;
import com.priraro.controller.schema.spi.ControllerSchema;
import com.priraro.controller.spi.Controller;
import com.priraro.i18n.PlatformLogMessages;
import com.priraro.model.api.Resource;
import com.priraro.model.api.ResourceManager;
import com.priraro.model.api.ResourceNode;
import com.priraro.model.api.ResourceSchemaProvider;
import com.priraro.model.api.common.AttributeTypeBuilderFactory;
import com.priraro.model.impl.RestGenericCollection;
import com.priraro.model.spi.marshallers.Marshaller;
import com.priraro.model.spi.marshallers.MarshallerManager;
import com.priraro.rest.client.api.MagnetRestExceptionHandler;
import com.priraro.rest.client.exception.InvalidParameterException;
import com.priraro.rest.client.exception.MagnetRestException;
import com.priraro.rest.client.exception.MethodNotSupportedException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Named;

/**
 * Meant to be passed to Proxy for a Controller interface. Equality and hash codes come from
 * toString, so two handlers count as equal when the string forms of their connection and schema
 * match.
 */
public class ControllerHandler implements InvocationHandler {

  /**
   * Only recognised at the very start of a path. It is replaced by the connection's path for the
   * MagnetUri or Resource given as the first argument.
   */
  private static final String TARGET_TOKEN = "/{target}";
  
  public static final String DEFAULT_CONTENT_TYPE = "application/json";
  public static final String MULTIPART_RELATED_CONTENT_TYPE = "multipart/related";
  /**
   * Used in place of the bare multipart/related type in formatted header lists, and as the
   * Content-Type of single ResourceNode bodies that have data attributes.
   */
  public static final String MULTIPART_RELATED_CONTENT_TYPE_BOUNDARY = "multipart/related; boundary=BOUNDARY";

  /**
   * Looked up by getMarshaller and getListMarshaller to serialise ResourceNode and List arguments
   * into JSON strings.
   */
  @Inject
  private MarshallerManager marshallers;
  
  /**
   * Gives the schema of ResourceNode return types when choosing the Accept header, and is handed
   * to the iterable builder for IterableResource results.
   */
  @Inject
  @Named("rest")
  private ResourceManager restEntityManager;

  /**
   * Each non-success response's throwable is passed to these handlers in list order, and
   * references whose get returns null are skipped.
   */
  @Inject
  private List<Reference<MagnetRestExceptionHandler>> restExceptionHandlerRefs;
  
  private final MagnetRestLikeConnectionService connection;
  private final Class<? extends Controller> clazz;
  private final ControllerSchema schema;
  private final ConnectionManager connMgr;

  /**
   * Keyed by the interface's Method objects. It is filled only in the constructor, and
   * getMethodMap hands out this same map.
   */
  private Map<Method, ControllerMethod> methodMap;
  
  /**
   * Holder class, so the log bundle is created only when LAZY.LOG is first used.
   */
  private static class LAZY {
    static final RestLog LOG = PlatformLogMessages.get(RestLog.class);
  }
  
  /**
   * The fields are assigned before buildMethodIndexFromSchema runs, because indexing reads schema
   * and clazz, so neither may be null.
   */
  public ControllerHandler(MagnetRestLikeConnectionService connection, Class<? extends Controller> clazz, 
        ControllerSchema schema, ConnectionManager connMgr) {
    this.connection = connection;
    this.clazz = clazz;
    this.schema = schema;
    this.connMgr = connMgr;
    this.methodMap = new ConcurrentHashMap<Method, ControllerMethod>();
    buildMethodIndexFromSchema();
  }

  /**
   * For each schema method, the first public interface method whose best-possible name and
   * parameter count match is stored, and the break stops the search there. If same-name overloads
   * share an arity, the choice depends on Class.getMethods order. Interface methods that match no
   * schema entry are left out and fail later in getControllerMethod.
   */
  private void buildMethodIndexFromSchema(){
    for (ControllerMethod cm : schema.getMethods()) {
      for (Method m : clazz.getMethods()) {
        if (matchControllerMethod(cm, m)){
          methodMap.put(m, cm);
          break;
        }
      }
    }
  }

  /**
   * The assert only runs when assertions are enabled. Otherwise a null connection surfaces at the
   * first call made on the returned value.
   */
  private MagnetRestLikeConnectionService getConnection(){
    assert null != connection;
    return connection;
  }

  /**
   * Joins the media types into a comma delimited list, replacing
   * "multipart/related" with its form that carries a boundary parameter.
   * 
   * @param mediaTypes a Set of unique media types
   * @return Formatted string for use as an accept or content-type header.
   */
  String formatMediaList(Set<String> mediaTypes) {
    // Set iteration order decides the output order. For example, {"application/json",
    // "multipart/related"} may give "application/json,multipart/related; boundary=BOUNDARY". An
    // empty set returns "", although invoke checks for emptiness before calling this.
    final char delimiter = ',';
    Iterator<? extends CharSequence> iterator = mediaTypes.iterator();
    if (!iterator.hasNext()) {
      return "";
    }

    CharSequence first = iterator.next();
    if (first.equals(MULTIPART_RELATED_CONTENT_TYPE)){
      first = MULTIPART_RELATED_CONTENT_TYPE_BOUNDARY;
    }
    final StringBuilder buffer = new StringBuilder(first);
    while (iterator.hasNext()) {
      CharSequence next = iterator.next();
      if (next.equals(MULTIPART_RELATED_CONTENT_TYPE)){
        next = MULTIPART_RELATED_CONTENT_TYPE_BOUNDARY;
      }
      buffer.append(delimiter).append(next);
    }
    return buffer.toString();
  }

  @Override
  public Object invoke(Object instance, Method method, Object[] params) throws Throwable {

    // Object methods are answered by the handler itself. equals against another proxy compares the
    // two handlers, so proxies over equal handlers are equal, and hashCode and toString also come
    // from the handler.
    if (Object.class == method.getDeclaringClass()) {
      if ("equals".equals(method.getName()) && params[0] != null && Proxy.isProxyClass(params[0].getClass())) {
        return equals(Proxy.getInvocationHandler(params[0]));
      }
      return method.invoke(this, params);
    }

    // Proxy passes null for methods with no arguments. An empty array keeps every later
    // params.length loop valid.
    if (params == null){
      params = Collections.EMPTY_LIST.toArray();
    }
    
    // These steps run before the try block, so schema mismatches, missing targets and
    // required-parameter failures are thrown directly and are never passed to the exception
    // handlers. A Content-Type derived from consumes is added before buildBody, whose single-body
    // branch uses addHeaderIfNotSet and so keeps it.
    ControllerMethod controllerMethod = getControllerMethod(method);
    Request request = buildHttpRequest(controllerMethod, method, params);
    addHeaderParams(request, controllerMethod, params);
    addFormParams(request, controllerMethod, params);
    if (!controllerMethod.getConsumes().isEmpty()) {
      request.addHeader("Content-Type", formatMediaList(controllerMethod.getConsumes()));
    }
    buildBody(request, controllerMethod, params);

    // Accept is set only for non-void methods. A non-empty produces list wins; otherwise
    // IterableResource types ask for JSON, and ResourceNode types ask for multipart/related when
    // their schema has data attributes and for JSON when it does not. Any other return type gets
    // no Accept header here.
    Class<?> returnType = method.getReturnType();
    if (returnType != null && returnType != void.class) {
      if (!controllerMethod.getProduces().isEmpty()) {
        request.addHeader("Accept", formatMediaList(controllerMethod.getProduces()));
      } else {
        if (IterableResource.class.isAssignableFrom(returnType)) {
          request.addHeader(MagnetRestLikeConnectionService.ACCEPT_MEDIA_TYPE_APPLICATION_JSON);
        }

        if (ResourceNode.class.isAssignableFrom(returnType)) {
          ResourceSchemaProvider resourceSchemaProvider = restEntityManager.getSchema((Class) returnType);
          AttributeSchema attributeSchema = resourceSchemaProvider.getAttributeSchema();
          if (attributeSchema.hasDataAttributes()) {
            request.addHeader(MagnetRestLikeConnectionService.ACCEPT_MEDIA_TYPE_MULTIPART_RELATED);
          } else {
            request.addHeader(MagnetRestLikeConnectionService.ACCEPT_MEDIA_TYPE_APPLICATION_JSON);
          }
        }
      }
    }

    Response response = null;
    Throwable propagatedThrowable = null;
    try {
      response = request.execute();
      
      int sc = response.getStatusCode();
      // Only the OK, CREATED and NO CONTENT statuses count as success. Any other status logs the
      // failure and builds a throwable instead of reading a result.
      if (sc != MagnetRestLikeConnectionService.HTTP_STATUS_OK
          && sc != MagnetRestLikeConnectionService.HTTP_STATUS_CREATED
          && sc != MagnetRestLikeConnectionService.HTTP_STATUS_NOCONTENT) {
        // Null means no connection manager is available, so the log entry and the exception can
        // show connectivity as unknown rather than false.
        Boolean isOnline = (null == connMgr) ? null : Boolean.valueOf(connMgr.isOnline());
        LAZY.LOG.restApiFailed(request.getUri(), response.toString(), isOnline);
        // When the body carries a PlatformExceptionInfo, the exception it describes is rebuilt and
        // thrown in its place. Otherwise a MagnetRestException carries the status code and reason
        // phrase.
        PlatformExceptionInfo oei = response.unwrap(PlatformExceptionInfo.class);
        if (null == oei){
          propagatedThrowable = new MagnetRestException(sc, response.getStatusReasonPhrase());
        } else {
          propagatedThrowable = oei.reconstitute();
        }
      }

      // Handlers run inside the try block. If one throws a MagnetRestException it is rethrown as
      // is, and any other Exception it throws is wrapped by the generic catch.
      if (propagatedThrowable != null) {
        processExceptionWithExceptionHandlers(propagatedThrowable);
      }

      if (propagatedThrowable == null && returnType != null && returnType != void.class) {
        // Only the exact IterableResource type takes this branch, and a subtype goes through the
        // general unwrap path. The collection in the response is wrapped with the connection and
        // entity manager.
        if (IterableResource.class == returnType) {
          RestGenericCollection<?,?> collection = response.unwrap(RestGenericCollection.class);
          return new GenericIterableRestImpl.Builder().connection(getConnection()).collection(collection).entities(restEntityManager).build();
        } else {
          boolean isReference = false;
          // For Reference return types, the class to unwrap comes from the schema's short
          // return-type name through the attribute type builder. For example, if that name
          // resolves to a type whose actual class is String, the body is unwrapped as a String and
          // then wrapped in a SimpleReference.
          if (Reference.class.isAssignableFrom(returnType)) {
            isReference = true;
            String shortReturnType = controllerMethod.getReturnType();
            returnType = AttributeTypeBuilderFactory.getBuilderForType(AttributeType.Type.getTypeForName(shortReturnType)).build().getActualClass();
          }
          
          Object result;
          // A Data result reads from the live response, so the response is not consumed here and
          // the caller closes it through dispose.
          if (Data.class.isAssignableFrom(returnType)) {
            result = buildDataFromResponse(response);
          } else {
            result = response.unwrap(returnType);
          }
          if (isReference) {
            // A null result, or the null marker string that getParameterValueString also produces,
            // becomes an empty SimpleReference.
            if (result == null || "__null_reference__".equals(result)) {
              result = new SimpleReference();
            }
            else {
              result = new SimpleReference(result);
            }
          }
          return result;
        }
      } else {
        // Reached for void methods and for error statuses. Draining the content lets the
        // connection be reused before null is returned or the throwable is thrown after the
        // finally block.
        response.consumeContent();
      }
    }
    catch (MagnetRestException e) {
      // Drains any response content, then rethrows the MagnetRestException unchanged, so its
      // status details reach the caller.
      if (response != null) {
        response.consumeContent();
      }
      throw e;
    }
    catch (Exception e) {
      // Any other Exception is logged and wrapped with the request URI and, when a response
      // exists, its reason phrase. Errors that are not Exceptions are not caught by either block.
      String errorMsg = "";
      if (response != null) {
        errorMsg = response.getStatusReasonPhrase();
        response.consumeContent();
      }
      Boolean isOnline = (null == connMgr) ? null : Boolean.valueOf(connMgr.isOnline());
      LAZY.LOG.restApiFailed(request.getUri(), errorMsg, isOnline);
      throw new MagnetRestException(request.getUri() + "\n" + errorMsg, e, true, isOnline);
    }
    finally {
      /* Release the request when no response was obtained, which happens when
       * the exception occurs during the request execution. */
      if (null == response){
        // A failure while releasing is logged and swallowed, so that it does not replace the
        // exception already propagating.
        try {
          request.release();
        } catch (Throwable t){
          LAZY.LOG.swallowing(t);
        }
      }
    }

    // Reached only after a non-success status whose handlers all returned normally. Handlers can
    // observe the throwable but cannot prevent it from being thrown.
    if (propagatedThrowable != null) {
      throw propagatedThrowable;
    }

    // Successful void calls, and error statuses whose throwable was null, end here.
    return null;
  }

  /**
   * Every handler receives the same throwable, even after an earlier handler has seen it. A
   * handler that throws stops the loop.
   */
  private void processExceptionWithExceptionHandlers(Throwable propagatedThrowable) {
    for(Reference<MagnetRestExceptionHandler> exceptionHandlerRef:restExceptionHandlerRefs){
          MagnetRestExceptionHandler exceptionHandler = exceptionHandlerRef.get();
          if (exceptionHandler != null){
            exceptionHandler.handleException(propagatedThrowable);
          }
    }
  }

  /**
   * Returns the live internal map, so changes made by callers change which schema entry a proxy
   * call uses.
   */
  public Map<Method, ControllerMethod> getMethodMap() {
    return methodMap;
  }

  /**
   * Throws an AssertionError, not a checked exception, when the called method was not paired with
   * a schema entry in the constructor.
   */
  private ControllerMethod getControllerMethod(Method method) throws AssertionError {
    ControllerMethod controllerMethod = methodMap.get(method);
    if (controllerMethod == null) {
      throw new AssertionError("The specified method does not match the controller schema " + method.toString());
    }
    return controllerMethod;
  }

  /**
   * The verb of the schema method picks the connection builder, and any other verb raises
   * MethodNotSupportedException. For example, "/{target}/comments" with a target whose connection
   * path is "/users/42" becomes "/users/42/comments" before the template, matrix and query
   * parameters are applied. An empty or null base path throws "Path is invalid".
   */
  private Request buildHttpRequest(ControllerMethod controllerMethod, Method method, Object[] params) throws MagnetRestException {
    String basePath = getControllerBaseUriPath(controllerMethod, method);
    if (basePath != null && basePath.length() != 0) {
      if (basePath.startsWith(TARGET_TOKEN)){
        MagnetUri targetUri = null;
        // A target path needs at least one argument, and the first argument must be a MagnetUri or
        // a Resource that yields one.
        if (MagnetUri.class.isInstance(params[0])) {
          targetUri = MagnetUri.class.cast(params[0]);
        } else if (Resource.class.isInstance(params[0])) {
          targetUri = Resource.class.cast(params[0]).getMagnetUri();
        }
        if (targetUri == null){
          throw new MagnetRestException("Target is missing for invocation of " + method);
        }
        basePath = basePath.replace(TARGET_TOKEN, getConnection().getPathForMagnetUri(targetUri));
      }
      StringBuilder uriBuilder = new StringBuilder(basePath);
      addTemplateParams(uriBuilder, controllerMethod, params);
      addMatrixOrQueryParams(uriBuilder, controllerMethod, params);
      switch (controllerMethod.getMethod()) {
        case GET:
          return getConnection().buildGet(uriBuilder.toString(), null);
        case POST:
          return getConnection().buildPost(uriBuilder.toString());
        case PUT:
          return getConnection().buildPut(uriBuilder.toString());
        case DELETE:
          return getConnection().buildDelete(uriBuilder.toString());
        default:
          throw new MethodNotSupportedException(controllerMethod.getName());
      }
    } else {
      throw new MagnetRestException("Path is invalid");
    }
  }

  private String getControllerBaseUriPath(ControllerMethod controllerMethod, Method method) {
    // A non-empty path in the schema wins. Otherwise the name NamedHandler extracts from the
    // interface method is used as the path.
    if (controllerMethod.getPath() != null && controllerMethod.getPath().length() > 0) {
      return controllerMethod.getPath();
    } else {
      return NamedHandler.extractBestPossibleName(method);
    }
  }

  /**
   * Argument i is paired with schema parameter i, which relies on the parameter-count match made
   * in matchControllerMethod. A required template parameter that is null throws. A null optional
   * one is skipped, so its {name} placeholder stays in the URI.
   */
  private void addTemplateParams(StringBuilder uriBuilder, ControllerMethod controllerMethod, Object[] params) throws MagnetRestException {
    Map<ControllerParam, Object> templateParams = new HashMap<ControllerParam, Object>();
    for (int i = 0; i < params.length; i++) {
      Object paramValue = params[i];
      ControllerParam cp = controllerMethod.getParameters().get(i);

      if (cp.getStyle() == ControllerParam.STYLE.TEMPLATE) {
        checkIsOptional(cp, paramValue);
        if (paramValue != null) {
          templateParams.put(cp, paramValue);
        }
      }
    }
    if (templateParams.size() > 0) {
      replaceURITemplatePath(uriBuilder, templateParams);
    }
  }

  /**
   * Each value is converted to a string, form-encoded as UTF-8 (so a space becomes '+'), and used
   * to replace every "{name}" occurrence. Encoding turns '$' and '\' into percent escapes, so
   * replaceAll does not read them as group references. For example, id=7 turns "/items/{id}" into
   * "/items/7".
   */
  private void replaceURITemplatePath(StringBuilder uriBuilder, Map<ControllerParam, Object> templateParams) {
    String uriStr = uriBuilder.toString();
    for (Map.Entry<ControllerParam, Object> entry : templateParams.entrySet()) {
      // replace template params
      String replacement = getParameterValueString(entry.getKey(), entry.getValue());
      try {
        replacement = URLEncoder.encode(replacement, "UTF-8");
      } catch (UnsupportedEncodingException e) {
        throw new PlatformRuntimeException(e);
      }
      uriStr = uriStr.replaceAll("\\{" + entry.getKey().getName() + "\\}", replacement);
    }
    uriBuilder.delete(0, uriBuilder.length());
    uriBuilder.append(uriStr);
  }

  /**
   * Null arguments are skipped. Query pairs are joined as "?a=1&b=2", and matrix pairs are
   * appended as ";name=value" with '+' rewritten to %20. A matrix value equal to "false", in any
   * case, is left out entirely. Matrix parameters that are included are also substituted into any
   * matching {name} templates in the URI built so far.
   */
  private void addMatrixOrQueryParams(StringBuilder uriBuilder, ControllerMethod controllerMethod, Object[] params) throws MagnetRestException {
    // Starts as "?", so a length above one means at least one query pair was added.
    StringBuilder querySb = new StringBuilder("?");
    StringBuilder matrxiSb = new StringBuilder();
    Map<ControllerParam, Object> matrixParams = new HashMap<ControllerParam, Object>();
    for (int i = 0; i < params.length; i++) {
      Object paramValue = params[i];
      ControllerParam cp = controllerMethod.getParameters().get(i);
      if (paramValue != null) {
        String value = getParameterValueString(cp, paramValue);

        switch (cp.getStyle()) {
          case QUERY:
            checkIsOptional(cp, value);
            if (querySb.length() > 1)
              querySb.append('&');
            try {
              querySb.append(cp.getName()).append("=").append(URLEncoder.encode(value, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
            }
            break;
          case MATRIX:
            checkIsOptional(cp, value);
            if (!"false".equalsIgnoreCase(value)) {
              try {
                matrxiSb.append(";").append(cp.getName()).append("=").append(URLEncoder.encode(value, "UTF-8").replace("+", "%20"));
              } catch (UnsupportedEncodingException e) {
                throw new PlatformRuntimeException(e);
              }
              matrixParams.put(cp, paramValue);
            }
            break;
          default:
            break;
        }
      }
    }

    if (querySb.length() > 1) {
      uriBuilder.append(querySb);
    }

    if (matrxiSb.length() > 1) {
      uriBuilder.append(matrxiSb);
    }

    if (matrixParams.size() > 0) {
      replaceURITemplatePath(uriBuilder, matrixParams);
    }
  }

  /**
   * Throws only when a parameter the schema marks as required has a null value, and the exception
   * names that parameter.
   */
  private void checkIsOptional(ControllerParam cp, Object value) throws InvalidParameterException {
    if (cp.isOptional()==false && value == null) {
      throw new InvalidParameterException(cp.getName(), "null");
    }
  }

  /**
   * Each non-null HEADER argument becomes a header named after its parameter. The value is
   * converted by getParameterValueString, so an empty string is sent as the empty-string marker.
   */
  private void addHeaderParams(Request request, ControllerMethod controllerMethod, Object[] params) throws MagnetRestException {
    for (int i = 0; i < params.length; i++) {
      Object paramValue = params[i];
      ControllerParam cp = controllerMethod.getParameters().get(i);
      if (paramValue != null) {
        String value = getParameterValueString(cp, paramValue);
        if (cp.getStyle() == ControllerParam.STYLE.HEADER) {
          checkIsOptional(cp, value);
          if (value != null) {
            request.addHeader(cp.getName(), value);
          }
        }
      }
    }
  }

  /**
   * Runs only for requests that support forms. A form entity is attached only when at least one
   * non-null FORM argument was added to it.
   */
  private void addFormParams(Request request, ControllerMethod controllerMethod, Object[] params) throws MagnetRestException {
    if (FormSupportingRequest.class.isInstance(request)) {
      FormSupportingRequest formRequest = FormSupportingRequest.class.cast(request);
      FormEntity form = formRequest.createFormEntity();
      for (int i = 0; i < params.length; i++) {
        Object paramValue = params[i];
        ControllerParam cp = controllerMethod.getParameters().get(i);
        if (paramValue != null) {
          String value = getParameterValueString(cp, paramValue);
          if (cp.getStyle() == ControllerParam.STYLE.FORM) {
            checkIsOptional(cp, value);
            if (value != null) {
              form.addParam(cp.getName(), value);
            }
          }
        }
      }
      if (form.hasFormParams()) {
        formRequest.setEntity(form);
      }
    }
  }

  /**
   * Counts the PLAIN parameters and records where the first one is. Zero PLAIN parameters means no
   * body. Exactly one is sent by its own type. Two or more are packed by name into a
   * ControllerParametersEntity, with a JSON Content-Type added when consumes is empty. For
   * example, the parameters (HEADER token, PLAIN a, PLAIN b) give offset 1, count 2 and an entity
   * holding a and b.
   */
  private void buildBody(Request request, ControllerMethod controllerMethod, Object[] params) throws MagnetRestException {
    if (FormSupportingRequest.class.isInstance(request)) {
      FormSupportingRequest formRequest = FormSupportingRequest.class.cast(request);
      int totalParams = params.length;
      int bodyOffset = -1;
      int bodyCount = 0;
      List<ControllerParam> parameterDefinitions = controllerMethod.getParameters();

      if (parameterDefinitions.isEmpty() == false) {
        int currentPos = 0;
        for (ControllerParam currentParam : parameterDefinitions) {
          if (ControllerParam.STYLE.PLAIN == currentParam.getStyle()) {
            bodyCount++;

            // remember the position of the first body parameter
            if (bodyOffset == -1) {
              bodyOffset = currentPos;
            }
          }
          currentPos++;
        }
      }

      if (bodyCount == 0) {
        // nothing to fill in - there are no body elements to fill in.
        return;
      }

      if (bodyCount == 1) {
        Object paramValue = params[bodyOffset];
        ControllerParam cp = parameterDefinitions.get(bodyOffset);
        checkIsOptional(cp, paramValue);
        if (paramValue != null) {
          if (cp.getStyle() == ControllerParam.STYLE.PLAIN) {
            // A Reference argument is replaced by its referent before the type checks, so a
            // reference to a ResourceNode is sent as that node.
            if (Reference.class.isInstance(paramValue)) {
              paramValue = Reference.class.cast(paramValue).get();
            }
            if (ResourceNode.class.isInstance(paramValue)) {
              ResourceNode toSend = ResourceNode.class.cast(paramValue);
              if (toSend.getAttributeContainer().getAttributeSchema().hasDataAttributes()) {
                // The boundary form is needed because nodes with data attributes are sent as
                // multipart/related. Both branches yield to a Content-Type that was already set
                // from consumes.
                request.addHeaderIfNotSet("Content-Type", MULTIPART_RELATED_CONTENT_TYPE_BOUNDARY);
              } else {
                request.addHeaderIfNotSet("Content-Type", DEFAULT_CONTENT_TYPE);
              }
              formRequest.setEntity(paramValue);
              return;
            } else if (List.class.isInstance(paramValue)) {
              formRequest.setEntity(paramValue);
              return;
            } else if (Data.class.isInstance(paramValue)) {
              Data paramData = Data.class.cast(paramValue);

              try {
                // Streams the data with its declared size and uses its own MIME type as the
                // Content-Type unless one is already set. A failure to get the stream becomes a
                // MagnetRestException.
                formRequest.setEntity(paramData.getInputStream(), paramData.getSize());
              } catch (IOException e) {
                throw new MagnetRestException("unable to acquire data stream", e, true);
              }
              request.addHeaderIfNotSet("Content-Type", paramData.getMimeType());
              return;
            } else {
              // Any other value is sent as text. Numbers and booleans are printed, ResourceNode
              // and List values are JSON, and an empty string becomes the empty-string marker.
              StringEntity stringEntity = formRequest.createStringEntity();
              String value = getParameterValueString(cp, paramValue);
              if (value != null) {
                stringEntity.setBody(value);
                formRequest.setEntity(stringEntity);
              }
              return;
            }
          }
        }
      } else {
        // create and build the controller parameters entity
        ControllerParametersEntityBuilder cpeb = ControllerParametersEntityBuilder.getBuilder();
        // Walks every argument from the first PLAIN position to the end and checks each for
        // required values, but only PLAIN arguments are added to the entity.
        for (int i = bodyOffset; i < totalParams; i++) {
          Object paramValue = params[i];
          ControllerParam cp = parameterDefinitions.get(i);
          checkIsOptional(cp, paramValue);
          if (paramValue != null) {
            if (cp.getStyle() == ControllerParam.STYLE.PLAIN) {
              cpeb.addParameter(cp.getName(), paramValue);
            }
          }
        }
        ControllerParametersEntity cpe = cpeb.build();
        if (cpe.getParameters().isEmpty() == false) {
          if(controllerMethod.getConsumes().isEmpty()){
            request.addHeader("Content-Type", DEFAULT_CONTENT_TYPE);
          }
          formRequest.setEntity(cpe);
        }
      }
    }
  }

  /**
   * Null becomes "__null_reference__", and an empty String becomes "__empty_string_body__".
   * Integer, Long and Boolean values are printed directly. ResourceNode and List values are
   * marshalled to JSON and decoded with the platform default charset, and anything else uses
   * toString. A marshalling IOException is rethrown as PlatformRuntimeException.
   */
  private String getParameterValueString(ControllerParam cp, Object value) {
    if (value == null){
      return "__null_reference__";
    } else if (value instanceof Integer) {
      return String.valueOf((int)value);
    } else if (value instanceof Long) {
      return String.valueOf((long)value);
    } else if (value instanceof Boolean) {
      return Boolean.toString((boolean)value);
    } else if (value instanceof String) {
      if (value != null && ((String)value).isEmpty())
        return "__empty_string_body__";
      return (String) value;
    } else if (ResourceNode.class.isInstance(value)) {
      ByteArrayOutputStream os = new ByteArrayOutputStream();
      try {
        getMarshaller().write((ResourceNode) value, os, DEFAULT_CONTENT_TYPE);
        return os.toString();
      } catch (IOException e) {
        throw new PlatformRuntimeException(e);
      }
    } else if(List.class.isInstance(value)) {
      ByteArrayOutputStream os = new ByteArrayOutputStream();
      try {
        getListMarshaller().write((List)value, os, DEFAULT_CONTENT_TYPE);
        return os.toString();
      } catch (IOException e) {
        throw new PlatformRuntimeException(e);
      }
      
    } else {
      return value.toString();
    }
  }

  /**
   * Asks the marshaller manager for a JSON marshaller by type, and the result is used by
   * getParameterValueString.
   */
  Marshaller<ResourceNode> getMarshaller() {
    return marshallers.getMarshaller(ResourceNode.class, "application/json");
  }

  Marshaller<List> getListMarshaller() {
    return marshallers.getMarshaller(List.class, "application/json");
  }

  /**
   * A schema method and an interface method match when the extracted name is equal and the
   * parameter counts agree.
   */
  private boolean matchControllerMethod(ControllerMethod cm, Method m) {
    String controllerMethodName = NamedHandler.extractBestPossibleName(m);
    if(!cm.getName().equals(controllerMethodName)){
      return false;
    }
    if (cm.getParameters().size() != m.getParameterTypes().length) {
      return false;
    }
    for (int i = 0;  i < cm.getParameters().size(); i++) {
    }
    return true;
  }

  /**
   * Returns null and closes the response when there is no content or the Content-Length is 0. A
   * missing or unparsable length still gives a Data object, with size -1. The returned Data keeps
   * the response open until dispose is called, and a failure in getInputStream closes the response
   * and is rethrown as IOException.
   */
  Data buildDataFromResponse(Response response) {
    if (!response.hasContent()) {
      close(response);
      return null;
    }
    final String mimeType = response.getFirstHeaderAsString("Content-Type");

    final long contentSize = getContentSize(response);

    if (contentSize == 0) {
      close(response);
      return null;
    }

    return new Data() {
      @Override
      public InputStream getInputStream() throws IOException {
        try {
          return response.getEntityContent();
        } catch (Throwable t) {
          ControllerHandler.this.close(response);
          throw new IOException(t);
        }
      }

      @Override
      public long getSize() {
        return contentSize;
      }

      @Override
      public void dispose() {
        ControllerHandler.this.close(response);
      }

      @Override
      public String getMimeType() {
        return mimeType;
      }
    };
  }
  
  /**
   * Parses Content-Length, so "1024" gives 1024. A missing, empty or non-numeric header gives -1,
   * which callers treat as unknown.
   */
  private long getContentSize(Response response){
    String length = response.getFirstHeaderAsString("Content-Length");
    if (length != null && length.length() >0 ) {
      try {
        return Long.parseLong(length);
      }
      catch (NumberFormatException e) {
        // ignore
      }
    }
    return -1;
    
  }

  /**
   * A null response is ignored. An IOException from close is rethrown unchecked as
   * PlatformRuntimeException.
   */
  protected void close(Response response) {
    if (null != response) {
      try {
        response.close();
      } catch (IOException e) {
        throw new PlatformRuntimeException(e);
      }
    }
  }

  @Override
  public String toString() {
    // Only connection and schema appear here, and hashCode and equals depend on this string, so
    // clazz and connMgr do not affect equality.
    return "ControllerHandler [connection=" + connection + ", schema=" + schema + "]";
  }

  @Override
  public int hashCode() {
    return toString().hashCode();
  }

  @Override
  public boolean equals(Object another) {
    if (ControllerHandler.class.isInstance(another) == false)
      return false;

    ControllerHandler ah = ControllerHandler.class.cast(another);
    return toString().equals(ah.toString());
  }
}
