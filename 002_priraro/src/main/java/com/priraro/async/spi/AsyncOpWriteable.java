/*
 * Adds a setter for each of the 23 AsyncOp attributes, together with Modifiable and
 * ResourceWriteable, so a holder of this type can fill every field of a record. AsyncOpImpl
 * implements each setter by writing the value under the matching ATTR_ key.
 */
package com.priraro.async.spi;

import com.priraro.attributes.api.Data;
import com.priraro.common.api.Modifiable;
import com.priraro.model.api.ResourceWriteable;

import java.util.Date;

public interface AsyncOpWriteable extends AsyncOp, Modifiable, ResourceWriteable {
  void setCreationTime(Date o);
  void setCompletionTime(Date o);
  void setRequestTime(Date o);
  void setCorrelationId(String o);
  void setQueueName(String o);
  void setRequestExpiryTime(Date o);
  void setEvictionTime(Date o);
  void setName(String o);
  void setEncrypted(Boolean o);
  void setMethodName(String o);
  void setMethodParamTypes(Data o);
  void setDescription(String description);
  void setParams(Data o);
  void setResult(Data o);
  void setResultType(String o);
  void setThrowableCause(Data o);
  void setContext(Data o);
  void setToken(String o);
  void setConstraintClassName(String o);
  void setListenerClassName(String o);
  void setRequestHash(String o);
  void setShouldAcceptCachedValues(Boolean o);
  void setShouldAcceptCachedValuesAgeInMillis(Long o);
}
