/*
 * Stores an asynchronous operation record as a BaseEntity whose values live under the ATTR_ string
 * keys, giving typed access through AsyncOpWriteable. Each getter reads its key with get and casts
 * to the declared type, and each setter writes the same key with _put, so the shared constant is
 * the only link between a pair. Most constructors hand identity data to BaseEntity and then call
 * buildSchema with the AsyncOp interface.
 */
package com.priraro.async.spi;

import com.priraro.attributes.api.Data;
import com.priraro.model.api.Resource;
import com.priraro.model.impl.BaseEntity;

import java.util.Collection;
import java.util.Date;

public class AsyncOpImpl extends BaseEntity implements AsyncOpWriteable {

  /**
   * Each key is used by exactly one getter and setter pair; if the two used different constants, a
   * written value would never be read back.
   */
  public static final String ATTR_CREATIONTIME = "creationTime";
  public static final String ATTR_REQUESTTIME = "requestTime";
  public static final String ATTR_COMPLETIONTIME = "completionTime";
  public static final String ATTR_CORRELATIONID = "correlationId";
  public static final String ATTR_QUEUENAME = "queueName";
  public static final String ATTR_TOKEN ="token";
  public static final String ATTR_CONSTRAINTCLASSNAME = "constraintClassName";
  public static final String ATTR_LISTENERCLASSNAME = "listenerClassName";
  public static final String ATTR_REQUESTEXPIRYTIME = "requestExpiryTime";
  public static final String ATTR_EVICTIONTIME = "evictionTime";
  public static final String ATTR_DESCRIPTION = "description";
  public static final String ATTR_NAME = "name";
  public static final String ATTR_ENCRYPTED = "encrypted";
  public static final String ATTR_METHODNAME = "methodName";
  public static final String ATTR_METHODPARAMTYPES = "methodParamTypes";
  public static final String ATTR_PARAMS = "params";
  public static final String ATTR_RESULT = "result";
  public static final String ATTR_RESULTTYPE = "resultType";
  public static final String ATTR_THROWABLECAUSE = "throwableCause";
  public static final String ATTR_CONTEXT = "context";
  public static final String ATTR_REQUESTHASH = "requestHash";
  public static final String ATTR_SHOULDACCEPTCACHEDVALUES = "shouldAcceptCachedValues";
  public static final String ATTR_SHOULDACCEPTCACHEDVALUESAGEINMILLIS = "shouldAcceptCachedValuesAgeInMillis";


  public AsyncOpImpl() {
    buildSchema(AsyncOp.class);
  }

  public AsyncOpImpl(Resource obj) {
    super(obj);
    buildSchema(AsyncOp.class);
  }

  /**
   * The only constructor that skips buildSchema; it relies entirely on the BaseEntity constructor
   * that takes the source resource and the attribute collection.
   */
  public AsyncOpImpl(AsyncOp resource, Collection attributes) {
    super(resource, attributes);
  }

  public AsyncOpImpl(String entityId) {
    super(entityId);
    buildSchema(AsyncOp.class);
  }

  public AsyncOpImpl(String service, String entityCollection, String entityType, String entityId) {
    super(service, entityCollection, entityType, entityId);
    buildSchema(AsyncOp.class);
  }

  public AsyncOpImpl(AsyncOp resource, String service, String entityCollection, String entityType, String entityId) {
    super(resource, service, entityCollection, entityType, entityId);
    buildSchema(AsyncOp.class);
  }

  /**
   * Gives the attributes to buildSchema rather than to the superclass, unlike the constructor
   * taking a resource and attributes.
   */
  public AsyncOpImpl(String entityId, Collection attributes) {
    super(entityId);
    buildSchema(AsyncOp.class, attributes);
  }



  @Override
  public Date getCreationTime() {
    // A null from get passes through the cast; a value of another type stored under this key would
    // throw ClassCastException here.
    return (Date) get(ATTR_CREATIONTIME);

  }
  @Override
  public void setCreationTime(Date o) {
    // Writes through _put under the same key the getter reads.
    _put(ATTR_CREATIONTIME, o);
  }



  @Override
  public Date getRequestTime() {
    return (Date) get(ATTR_REQUESTTIME);

  }
  @Override
  public void setRequestTime(Date o) {
    _put(ATTR_REQUESTTIME, o);
  }



  @Override
  public Date getCompletionTime() {
    return (Date) get(ATTR_COMPLETIONTIME);

  }
  @Override
  public void setCompletionTime(Date o) {
    _put(ATTR_COMPLETIONTIME, o);
  }



  @Override
  public String getCorrelationId() {
    return (String) get(ATTR_CORRELATIONID);

  }
  @Override
  public void setCorrelationId(String o) {
    _put(ATTR_CORRELATIONID, o);
  }



  @Override
  public String getQueueName() {
    return (String) get(ATTR_QUEUENAME);

  }
  @Override
  public void setQueueName(String o) {
    _put(ATTR_QUEUENAME, o);
  }


  /**
   * The token is a caller-chosen string with no format checked here.
   */
  @Override
  public String getToken() {
    return (String) get(ATTR_TOKEN);

  }
  @Override
  public void setToken(String o) {
    _put(ATTR_TOKEN, o);
  }


  @Override
  public String getConstraintClassName() {
    return (String) get(ATTR_CONSTRAINTCLASSNAME);

  }
  @Override
  public void setConstraintClassName(String o) {
    _put(ATTR_CONSTRAINTCLASSNAME, o);
  }



  @Override
  public String getListenerClassName() {
    return (String) get(ATTR_LISTENERCLASSNAME);

  }
  @Override
  public void setListenerClassName(String o) {
    _put(ATTR_LISTENERCLASSNAME, o);
  }



  @Override
  public Date getRequestExpiryTime() {
    return (Date) get(ATTR_REQUESTEXPIRYTIME);

  }
  @Override
  public void setRequestExpiryTime(Date o) {
    _put(ATTR_REQUESTEXPIRYTIME, o);
  }



  @Override
  public Date getEvictionTime() {
    return (Date) get(ATTR_EVICTIONTIME);

  }
  @Override
  public void setEvictionTime(Date o) {
    _put(ATTR_EVICTIONTIME, o);
  }



  @Override
  public String getDescription() {
    return (String) get(ATTR_DESCRIPTION);

  }
  @Override
  public void setDescription(String o) {
    _put(ATTR_DESCRIPTION, o);
  }



  /**
   * The name and method name are separate keys; setting one never fills the other.
   */
  @Override
  public String getName() {
    return (String) get(ATTR_NAME);

  }
  @Override
  public void setName(String o) {
    _put(ATTR_NAME, o);
  }



  /**
   * Returns a Boolean that may be null, so unboxing it directly in a condition would throw
   * NullPointerException.
   */
  @Override
  public Boolean isEncrypted() {
    return (Boolean) get(ATTR_ENCRYPTED);

  }
  @Override
  public void setEncrypted(Boolean o) {
    _put(ATTR_ENCRYPTED, o);
  }



  @Override
  public String getMethodName() {
    return (String) get(ATTR_METHODNAME);

  }
  @Override
  public void setMethodName(String o) {
    _put(ATTR_METHODNAME, o);
  }



  @Override
  public Data getMethodParamTypes() {
    return (Data) get(ATTR_METHODPARAMTYPES);

  }
  @Override
  public void setMethodParamTypes(Data o) {
    _put(ATTR_METHODPARAMTYPES, o);
  }



  @Override
  public Data getParams() {
    return (Data) get(ATTR_PARAMS);

  }
  @Override
  public void setParams(Data o) {
    _put(ATTR_PARAMS, o);
  }



  /**
   * Result and throwable cause are kept under separate keys, so setting one leaves the other
   * unchanged.
   */
  @Override
  public Data getResult() {
    return (Data) get(ATTR_RESULT);

  }
  @Override
  public void setResult(Data o) {
    _put(ATTR_RESULT, o);
  }



  @Override
  public String getResultType() {
    return (String) get(ATTR_RESULTTYPE);

  }
  @Override
  public void setResultType(String o) {
    _put(ATTR_RESULTTYPE, o);
  }



  @Override
  public Data getThrowableCause() {
    return (Data) get(ATTR_THROWABLECAUSE);

  }
  @Override
  public void setThrowableCause(Data o) {
    _put(ATTR_THROWABLECAUSE, o);
  }



  @Override
  public Data getContext() {
    return (Data) get(ATTR_CONTEXT);

  }
  @Override
  public void setContext(Data o) {
    _put(ATTR_CONTEXT, o);
  }



  @Override
  public String getRequestHash() {
    return (String) get(ATTR_REQUESTHASH);

  }
  @Override
  public void setRequestHash(String o) {
    _put(ATTR_REQUESTHASH, o);
  }



  @Override
  public Boolean getShouldAcceptCachedValues() {
    return (Boolean) get(ATTR_SHOULDACCEPTCACHEDVALUES);

  }
  @Override
  public void setShouldAcceptCachedValues(Boolean o) {
    _put(ATTR_SHOULDACCEPTCACHEDVALUES, o);
  }



  /**
   * The setter only stores Longs; a value of any other numeric type under this key would make this
   * cast throw ClassCastException.
   */
  @Override
  public Long getShouldAcceptCachedValuesAgeInMillis() {
    return (Long) get(ATTR_SHOULDACCEPTCACHEDVALUESAGEINMILLIS);

  }
  /**
   * Null here stores no age limit, in the same way the other wrapper-typed setters accept null.
   */
  @Override
  public void setShouldAcceptCachedValuesAgeInMillis(Long o) {
    _put(ATTR_SHOULDACCEPTCACHEDVALUESAGEINMILLIS, o);
  }
}
