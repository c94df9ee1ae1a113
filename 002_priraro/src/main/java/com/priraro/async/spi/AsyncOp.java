/*
 * Declares the stored record of an asynchronous operation as a read-only Resource kept in the
 * asyncops collection, with each getter marked as an entity attribute. The annotations make
 * creation time, correlation id, name and method name required, and correlation id, queue name,
 * token, name and method name searchable. Setters come from AsyncOpWriteable, and AsyncOpImpl
 * keeps each value under a string key that mirrors its getter name.
 */
package com.priraro.async.spi;

import com.priraro.attributes.api.Data;
import com.priraro.common.api.Description;
import com.priraro.model.annotations.AttributeDefinition;
import com.priraro.model.annotations.EntityDefinition;
import com.priraro.model.api.Resource;

import java.util.Date;

import javax.inject.Named;

@EntityDefinition(
  collection = "asyncops"
)
@Named("asyncop")
@Description("Async operations")
public interface AsyncOp extends Resource {
  /**
   * Repeat the collection given in EntityDefinition and the Named value, so a change to either
   * must be made in both places.
   */
  static final String ENTITY_COLLECTION = "asyncops";
  static final String ENTITY_TYPE = "asyncop";


  @AttributeDefinition(required = true)
  @Description("The creation time of the async operation")
  Date getCreationTime();

  @AttributeDefinition
  @Description("The last request time of the async operation")
  Date getRequestTime();

  @AttributeDefinition
  @Description("The completion time of the async operation")
  Date getCompletionTime();

  /**
   * Required and searchable, so a stored record can always be looked up by this id when checking
   * for a repeated submission.
   */
  @AttributeDefinition(required = true, searchable = true)
  @Description("This will be used to prevent duplicate submissions to the backend")
  String getCorrelationId();

  @AttributeDefinition(searchable = true)
  @Description("This queue name this async operation is associated with")
  String getQueueName();

  @AttributeDefinition(searchable = true)
  @Description("This opaque, user-defined token this async operation is associated with")
  String getToken();

  @AttributeDefinition
  @Description("This constraint class name this async operation is associated with")
  String getConstraintClassName();

  @AttributeDefinition
  @Description("This durable listener class name this async operation is associated with")
  String getListenerClassName();

  /**
   * Two separate deadlines: this one bounds retries of the request, while getEvictionTime bounds
   * how long the record itself is kept.
   */
  @AttributeDefinition
  @Description("The expiry time for when the request should cease from being attempted")
  Date getRequestExpiryTime();

  @AttributeDefinition
  @Description("The expiry time for when this record will be purged from the system automatically")
  Date getEvictionTime();

  @AttributeDefinition
  @Description("A description of the operation")
  String getDescription();

  @AttributeDefinition(required = true, searchable = true)
  @Description("The action name of the async operation handler")
  String getName();

  /**
   * Returns the Boolean wrapper, so an unset value is null rather than false.
   */
  @AttributeDefinition
  @Description("Indicator whether encryption is active")
  Boolean isEncrypted();

  @AttributeDefinition(required = true, searchable = true)
  @Description("The method name of the async operation")
  String getMethodName();

  /**
   * Holds the parameter types as Data rather than as a name, alongside the Data-marshaled
   * arguments from getParams.
   */
  @AttributeDefinition
  @Description("The method name of the async operation")
  Data getMethodParamTypes();

  @AttributeDefinition
  @Description("The arguments to the operation, marshaled as one Data structure")
  Data getParams();

  @AttributeDefinition
  @Description("The result of the operation upon success")
  Data getResult();

  @AttributeDefinition
  @Description("The result class type")
  String getResultType();

  @AttributeDefinition
  @Description("The exception message if there was a throwable result")
  Data getThrowableCause();

  @AttributeDefinition
  @Description("The context information that was captured at the time of the original invocation")
  Data getContext();

  @AttributeDefinition
  @Description("The hash of the request used to indicate the same request")
  String getRequestHash();

  /**
   * Both cache settings use wrapper types; the age limit is in milliseconds and stays null when no
   * limit was given.
   */
  @AttributeDefinition
  @Description("Flag indicating that it's okay to use a cached value")
  Boolean getShouldAcceptCachedValues();

  @AttributeDefinition
  @Description("Limits the acceptable cached value age if set")
  Long getShouldAcceptCachedValuesAgeInMillis();
}
