package com.priraro.async.spi;

import com.priraro.attributes.api.Data;
import com.priraro.common.api.NamedAliased;
import com.priraro.inject.Contract;

import java.util.List;

/**
 * Provides a means to take an unmarshaled/demarshalled callable and turn it into data.
 */
@Contract
public interface AsyncExternalizableExecutor extends NamedAliased {
  /**
   * Names an executor can be looked up by. The request methods form a pair: marshalRequest yields
   * a tuple whose Data items and result type name string have the shapes unmarshalRequest accepts.
   * unmarshalRequest turns them back into objects, classes and a Class. Keep the two tuple layouts
   * in the same order, as name, arguments, argument types, then result type, or stored requests
   * will decode with shifted fields.
   */
  @Override
  List<String> getNameAliases();

  /**
   * @param name the Action name
   * @param args the method arguments
   * @param argTypes the method argument types
   * @param resultType the result type
   * @param timeout Max time, after which it stops submitting it to the backend (if not sent successfully)
   * @param needsReliable True for a reliable call
   * @return a tuple with the action/method name, method arguments, argument types in a {@link Data} object,
   *         and the result class type
   */
  Tuple<String, Data, Data, String> marshalRequest(String name, Object[] args, Class<?>[] argTypes, Class<?> resultType,
      Long timeout, Boolean needsReliable);

  /**
   * @param name the Action name
   * @param args the serialized arguments for the action
   * @param argTypes the serialized argument types
   * @param resultTypeName the result type name
   * @return a tuple with the Action name, the materialized arguments, the materialized argument types, and
   *          the result class type
   */
  Tuple<String, Object[], Class<?>[], Class> unmarshalRequest(String name, Data args, Data argTypes,
                                                                     String resultTypeName);

  /**
   * Invoke the callable with the given argument types and arguments.
   *
   * @param name      the name of the callable
   * @param argTypes  the argument types for the method (classes)
   * @param args      the arguments, the objects themselves
   * @param <V>       the return type
   * @return the appropriate type from the result
   * @throws Throwable if there's an problem with or from the invocation.
   */
  <V> V invoke(String name,
               Class[] argTypes,
               Object[] args) throws Throwable;

  /**
   * Unmarshal a result into a usable form.
   *
   * @param result        the values that projet the call's result
   * @param resultTypeStr the result type in String form
   * @param <V>           the class type of the resutl
   * @return a de-serialized result
   */
  <V> V unmarshalResult(Data result,
                        String resultTypeStr);

  /**
   * The resultType is the type that the result decodes to.  For example: a network call to get the
   * contents of a resource on the network will consume a data stream, and pass it through a corresponding
   * media type marshaller to produce a DOM XML, JSON object, or even a file.
   *
   * @param <V>        the result type
   * @param correlationId the correlation id of the call whose result this is
   * @param timeout (optional) if not passed, the timout configuration should be taken from the Resource Entity
   * @param needsReliable True for a reliable call
   * @param result     the result object
   * @return the {@link Data} that is represented by the result
   */
  <V> Data marshalResult(String correlationId,
                         Long timeout,
                         Boolean needsReliable,
                         V result);


  /**
   * Unmarshal a throwable object
   *
   * @param <V> the type of the throwable to extract
   * @param throwable the data representation of the throwable
   * @return the throwable
   */
  <V> V unmarshalThrowable(final Data throwable);

  /**
   * Marshal a throwable into data
   *
   * @param throwable the throwable to marshal
   * @return the data representation of the throwable
   */
  Data marshalThrowable(final Throwable throwable);
}
