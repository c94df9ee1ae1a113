/*
 * Turns a method call, its result and any thrown error into byte-form Data and back, so an
 * asynchronous operation can be stored and later run against a delegate object. Arguments and
 * their types are each wrapped in a ControllerParametersEntity whose parameter names are argument
 * positions, and written as multipart/related. Every Data attribute is moved into the FileCache
 * and replaced by its payload id. dataToArgs reverses this and restores those values from the same
 * cache. Subclasses fill delegate, m, actionName and description, often from parse, before invoke
 * or getNameAliases are used.
 */
package com.priraro.async.spi.impl;

import com.priraro.async.file.FileCache;
import com.priraro.async.impl.AsyncManagerImpl;
import com.priraro.async.spi.AsyncExternalizableExecutor;
import com.priraro.async.spi.Tuple;
import com.priraro.attributes.api.AttributeContainerWriteable;
import com.priraro.attributes.api.AttributeType;
import com.priraro.attributes.api.Data;
import com.priraro.attributes.common.UnknownAttributeTypeException;
import com.priraro.common.PlatformRuntimeException;
import com.priraro.common.api.Reference;
import com.priraro.config.common.Environment;
import com.priraro.config.common.NanoProviderHelper;
import com.priraro.config.spi.SystemProvider;
import com.priraro.context.api.ContextService;
import com.priraro.controller.marshalling.ControllerParameter;
import com.priraro.controller.marshalling.ControllerParametersEntity;
import com.priraro.controller.marshalling.ControllerParametersEntityBuilder;
import com.priraro.controller.marshalling.PlatformExceptionInfo;
import com.priraro.controller.marshalling.PlatformExceptionInfoBuilder;
import com.priraro.io.FileSystem;
import com.priraro.model.api.common.AttributeTypeBuilderFactory;
import com.priraro.model.impl.attributes.StringData;
import com.priraro.model.spi.marshallers.ExtendedMarshaller;
import com.priraro.model.spi.marshallers.Marshaller;
import com.priraro.model.spi.marshallers.MarshallerManager;
import com.priraro.model.spi.marshallers.common.DataReadHandler;
import com.priraro.model.spi.marshallers.common.DataWriteHandler;
import com.priraro.model.spi.publishers.ExtendedPublisher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public abstract class AbstractAsyncExternalizableExecutor implements AsyncExternalizableExecutor {
  /**
   * Media type for every entity write and read here, passed together with the context map that
   * carries the Data-reference handler.
   */
  private static final String MULTIPART_RELATED = "multipart/related";

  protected final Reference<FileSystem> fs;
  protected final Reference<FileCache> fc;
  protected final MarshallerManager omm;
  protected final Marshaller<ControllerParametersEntity> marshaller;
  protected final Marshaller<PlatformExceptionInfo> exceptionMarshaller;
  protected final ContextService ctxSvc;
  /**
   * Set by subclasses, not by this constructor: invoke calls m on delegate, and getNameAliases
   * returns null until actionName is assigned.
   */
  protected Object delegate;
  protected String actionName;
  protected String description;
  protected Method m;
  protected Class<?> resultType;

  protected AbstractAsyncExternalizableExecutor(final Reference<FileSystem> fs,
      final Reference<FileCache> fc, final MarshallerManager omm, final ContextService ctxSvc) {
    assert null != fs;
    assert null != fc;
    assert null != omm;
    // Both marshallers are looked up once, with a null second argument, and reused for every
    // request, result and error.
    @SuppressWarnings("unchecked")
    final Marshaller<ControllerParametersEntity> marshaller = omm.getMarshaller(
        ControllerParametersEntity.class, null);
    assert null != marshaller;
    final Marshaller<PlatformExceptionInfo> exceptionMarshaller = omm.getMarshaller(
        PlatformExceptionInfo.class, null);
    assert null != exceptionMarshaller;
    this.fs = fs;
    this.fc = fc;
    this.omm = omm;
    this.marshaller = marshaller;
    this.exceptionMarshaller = exceptionMarshaller;
    this.ctxSvc = ctxSvc;
    // A missing cache or cache type only logs that data types are unsupported and the executor is
    // still built; marshalResult later rejects Data results when the cache reference or its value
    // is null.
    if (null == fc || null == fc.getType()) {
      AsyncManagerImpl.LAZY.LOG.dataTypesNotSupported();
    }
  }

  @Override
  public List<String> getNameAliases() {
    return null == actionName ? null : Collections.singletonList(actionName);
  }

  @Override
  public Tuple<String, Data, Data, String> marshalRequest(String methodName, Object[] params,
      Class<?>[] argTypes, Class<?> resultType, Long timeoutInMillis, Boolean needsReliable) {
    return argsToData(methodName, params, argTypes, resultType, this.marshaller, this.fc,
        timeoutInMillis, needsReliable);
  }

  /**
   * Serializes argument values and argument types into two separate Data values; a null array
   * gives null in its slot, and the result type travels as its class name, e.g. String.class
   * becomes "java.lang.String".
   */
  public static Tuple<String, Data, Data, String> argsToData(String methodName, Object[] args,
      Class<?>[] argTypes, Class<?> resultType,
      Marshaller<ControllerParametersEntity> marshaller, final Reference<FileCache> fc,
      Long timeoutInMillis, Boolean needsReliable) {

    @SuppressWarnings("unchecked")
    final ExtendedPublisher<?> extendedPublisher = (ExtendedPublisher<?>) marshaller;

    ControllerParametersEntityBuilder builder = ControllerParametersEntityBuilder.getBuilder();
    StringData data = null;
    if (null != args) {
      int count = 0;
      for (final Object param : args) {
        // Null arguments are left out but the index still advances, so names keep their positions:
        // args {"a", null, 5} yield parameters "0" and "2", and dataToArgs puts them back at slots
        // 0 and 2.
        if (null != param) {
          final String argName = String.valueOf(count);
          builder.addParameter(argName, param);
        }
        count++;
      }
      final ControllerParametersEntity entity = builder.build();
      final ByteArrayOutputStream baos = new ByteArrayOutputStream();
      try {
        marshallerWrite(marshaller, fc, timeoutInMillis, needsReliable, entity, baos);
        data = new StringData(baos.toByteArray());
      } catch (IOException e) {
        throw new PlatformRuntimeException(e);
      }
    }

    // A fresh builder keeps type entries out of the argument entity; types are named by position
    // the same way.
    builder = ControllerParametersEntityBuilder.getBuilder();
    StringData argTypesData = null;
    if (null != argTypes) {
      int count = 0;
      for (final Object param : argTypes) {
        final String argName = String.valueOf(count);
        if (null != param) {
          builder.addParameter(argName, param);
        }
        count++;
      }
      final ControllerParametersEntity entity = builder.build();
      final ByteArrayOutputStream baos = new ByteArrayOutputStream();
      try {
        marshallerWrite(marshaller, fc, timeoutInMillis, needsReliable, entity, baos);
        argTypesData = new StringData(baos.toByteArray());
      } catch (IOException e) {
        throw new PlatformRuntimeException(e);
      }
    }
    // Order is method name, argument Data, type Data, result class name, the same order
    // unmarshalRequest takes them back in.
    return Tuple.create(methodName, data, argTypesData, null == resultType ? null : resultType.getName());
  }

  /**
   * Writes the entity to the stream, collecting each Data attribute met on the way as a FileCache
   * payload whose id is written in its place, then stores the collected payloads in the cache.
   */
  private static void marshallerWrite(Marshaller<ControllerParametersEntity> marshaller,
      final Reference<FileCache> fc, Long resultTimeoutInMillis, Boolean needsReliable,
      ControllerParametersEntity entity, final OutputStream baos) throws IOException {

    final ExtendedPublisher extPublisher = (ExtendedPublisher) marshaller;

    // Insertion order keeps payloads in the order they were met; an id seen twice keeps only its
    // last payload.
    final Map<String, FileCache.Payload> multipartData = new LinkedHashMap<>();
    final DataWriteHandler dataWriteHandler = new DataWriteHandler() {
      @Override
      public String handleDataAttribute(Data toWrite) {
        assert null != toWrite;
        final FileCache.Payload payload = fc.get().createPayload(toWrite);
        multipartData.put(payload.getId(), payload);
        return payload.getId();
      }
    };

    @SuppressWarnings("unchecked")
    final Map<String, DataWriteHandler> context = Collections.singletonMap(
        DataWriteHandler.class.getName(), dataWriteHandler);
    extPublisher.write(entity, baos, MULTIPART_RELATED, context);

    // Payloads are only collected during the write, so nothing reaches the cache until it returns
    // and a failed write stores nothing.
    final FileCache fileCache = fc.get();
    try {
      for (Map.Entry<String, FileCache.Payload> entry : multipartData.entrySet()) {
        final boolean success = fileCache.put(entry.getKey(), entry.getValue(), null);
        if (!success) {
          throw new IOException("unable to write Data: " + entry.getValue());
        }
      }
    } catch (IOException e) {
      // A rejected or failed put is rolled back by putting a null payload under every collected
      // id, including ones already stored, and the error is then rethrown wrapped in a new
      // IOException.
      for (Map.Entry<String, FileCache.Payload> entry : multipartData.entrySet()) {
        fileCache.put(entry.getKey(), (FileCache.Payload) null, null);
      }
      throw new IOException(e);

    }
  }

  @SuppressWarnings("unchecked")
  @Override
  public Tuple<String, Object[], Class<?>[], Class> unmarshalRequest(final String methodName,
      final Data params, final Data paramTypes, final String resultType) {
    return dataToArgs(methodName, params, paramTypes, resultType, this.fs, this.omm,
        this.marshaller, this.fc);
  }

  /**
   * Reverses argsToData: reads the argument entity and the optional type entity, fills arrays at
   * the positions named by each parameter, then converts string-form values to their declared
   * types.
   */
  @SuppressWarnings("unchecked")
  public static Tuple<String, Object[], Class<?>[], Class> dataToArgs(final String methodName,
      final Data params, final Data paramTypes, final String resultType,
      final Reference<FileSystem> fs, final MarshallerManager omm,
      final Marshaller<ControllerParametersEntity> marshaller, final Reference<FileCache> fc) {
    List<ControllerParameter> plist, ptlist;
    // Starting at 0 means null params give empty argument arrays.
    Integer sz = 0;
    InputStream is = null;
    Class resultClassType = null;
    final ExtendedMarshaller extendedMarshaller = (ExtendedMarshaller) marshaller;
    // Turns each payload id written by marshallerWrite back into the cached Data and sets it on
    // the container under its attribute name; cache read errors surface as
    // PlatformRuntimeException.
    final DataReadHandler dataReadHandler = new DataReadHandler() {
      @Override
      public void registerDataReference(AttributeContainerWriteable attributeContainer,
          String attributeName, String resourceId) {
        FileCache fileCache = fc.get();
        try {
          Data payload = fileCache.getData(null, resourceId);
          assert null != payload;
          attributeContainer.setAttribute(attributeName, payload);
        } catch (IOException e) {
          throw new PlatformRuntimeException(e);
        }
      }
    };
    @SuppressWarnings("unchecked")
    final Map<String, DataReadHandler> context = Collections.singletonMap(
        DataReadHandler.class.getName(), dataReadHandler);
    try {
      if (null != resultType) {
        // Resolved before any stream is opened, so an unknown class name fails with no stream to
        // close.
        resultClassType = classForName(resultType);
      }
      plist = ptlist = null;
      if (null != params) {
        is = params.getInputStream();
        final ControllerParametersEntity entity = (ControllerParametersEntity) extendedMarshaller.read(
            ControllerParametersEntity.class, is, MULTIPART_RELATED, context);
        plist = entity.getParameters();
        is.close();

        if (null != paramTypes) {
          is = paramTypes.getInputStream();
          final ControllerParametersEntity rawEntity = (ControllerParametersEntity) extendedMarshaller.read(
              ControllerParametersEntity.class, is, MULTIPART_RELATED, context);
          ptlist = rawEntity.getParameters();
          is.close();
          // The type list sets the array length, since a null argument is missing from the value
          // entity but its position still counts: 3 types with values at "0" and "2" give length 3
          // with slot 1 null.
          sz = ptlist.size();
          assert sz >= plist.size();
        } else {
          sz = plist.size();
        }
        if (null == sz || 0 == sz) {
          sz = plist.size();
        }
      }
      final Object[] args = new Object[sz];
      final Class<?>[] argTypes = (null == paramTypes ? null : new Class[sz]);
      if (null != plist) {
        for (final ControllerParameter arg : plist) {
          // Names are the decimal positions written by argsToData; when assertions are enabled
          // they reject out-of-range or repeated positions.
          final int pos = Integer.valueOf(arg.getName());
          assert pos >= 0;
          assert pos < args.length;
          assert null == args[pos];
          args[pos] = arg.getValue();
          if (null != argTypes) {
            // First guess from the value's attribute type; the type list below overwrites it when
            // present.
            argTypes[pos] = arg.getType().getActualClass();
          }
        }
      }
      if (null != paramTypes && null != ptlist) {
        for (final ControllerParameter arg : ptlist) {
          final int pos = Integer.valueOf(arg.getName());
          assert pos >= 0 && pos < args.length;
          final String argVal = arg.getValue().toString();
          try {
            argTypes[pos] = classForName(argVal);
            // Null values and values already of the declared type are kept; wrapperOf boxes
            // primitives first, so an Integer satisfies an int slot.
            if (null == args[pos] || wrapperOf(argTypes[pos]).isAssignableFrom(args[pos].getClass())) {
              continue;
            }
            // Anything else must be a CharSequence: Data types treat it as a FileCache id, and
            // other types parse it with their attribute type's value converter, e.g. "42" declared
            // as int goes through the int converter.
            assert CharSequence.class.isInstance(args[pos]);
            if (Data.class.isAssignableFrom(argTypes[pos])) {
              args[pos] = toData(fs, fc, (CharSequence) args[pos]);
            } else {
              final AttributeType<?> attrType = AttributeTypeBuilderFactory.getAttributeTypeBuilder(
                  argTypes[pos], argTypes[pos]).build();
              assert null != attrType;
              args[pos] = attrType.getValueConverter().valueOf((CharSequence) args[pos]);
            }
          } catch (Exception e) {
            throw new PlatformRuntimeException(e);
          }
        }
      } else if (null == methodName && null != resultClassType && 1 == args.length
          && null != args[0] && !resultClassType.isAssignableFrom(args[0].getClass())) {
        if (Data.class.isAssignableFrom(resultClassType)) {
          args[0] = toData(fs, fc, (CharSequence) args[0]);
        } else {
          final AttributeType<?> attrType = AttributeTypeBuilderFactory.getAttributeTypeBuilder(
              resultClassType, resultClassType).build();
          assert null != attrType;
          args[0] = attrType.getValueConverter().valueOf((CharSequence) args[0]);
        }
      }
      return Tuple.create(methodName, args, argTypes, resultClassType);
    } catch (IOException e) {
      // Without types, the data may be a raw object written by a marshaller registered for the
      // result class, as marshalResult writes it when the attribute type is unknown; that
      // marshaller reads params again from a new stream.
      if (null == paramTypes && null != resultClassType) {
        final Marshaller<?> specialMarshaller = omm.getMarshaller(resultClassType, null);
        if (null != specialMarshaller) {
          try {
            if (null != is) {
              is.close();
            }
            is = params.getInputStream();
            final Object v = specialMarshaller.read(resultClassType, is, null);
            return Tuple.create(methodName, new Object[] { v }, new Class[] { resultClassType },
                resultClassType);
          } catch (IOException ex) {
            // If the fallback also fails, its error is logged and the original IOException is
            // rethrown.
            AsyncManagerImpl.LAZY.LOG.swallowing(ex);
            ex.printStackTrace();
          }
        }
      }
      throw new PlatformRuntimeException(e);
    } catch (ClassNotFoundException e) {
      throw new PlatformRuntimeException(e);
    } finally {
      // Streams already closed on success are closed again here; close errors are only logged, so
      // they never replace the result or the main exception.
      if (null != is) {
        try {
          is.close();
        } catch (IOException e) {
          AsyncManagerImpl.LAZY.LOG.swallowing(e);
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Resolves a FileCache id to its Data; a null id gives null, and an id with no cache entry is
   * logged and also gives null rather than an error.
   */
  protected static Data toData(final Reference<FileSystem> fs, final Reference<FileCache> fc, final CharSequence str)
      throws IOException {
    if (null == str) {
      return null;
    }
    final FileCache fileCache = fc.get();
    final Data payload = fileCache.getData(null, str.toString());
    if (null == payload) {
      AsyncManagerImpl.LAZY.LOG.dataPayloadWasNull(str);
      return null;
    }
    return payload;
  }

  @SuppressWarnings("unchecked")
  private static <T extends SystemProvider> T fromEnv(final Class<T> sysProviderClass,
      final boolean warn) {
    return Environment.getInstance().getSystemProvider(sysProviderClass, warn);
  }

  private static Class<?> classForName(final String argVal) throws ClassNotFoundException {
    // Primitive type names contain no dot and cannot be loaded by Class.forName, so the eight
    // keywords map to their class literals; any other name goes to Class.forName with this class's
    // loader.
    if (argVal.indexOf('.') < 0) {
      if ("int".equals(argVal)) {
        return int.class;
      } else if ("long".equals(argVal)) {
        return long.class;
      } else if ("float".equals(argVal)) {
        return float.class;
      } else if ("double".equals(argVal)) {
        return double.class;
      } else if ("char".equals(argVal)) {
        return char.class;
      } else if ("byte".equals(argVal)) {
        return byte.class;
      } else if ("short".equals(argVal)) {
        return short.class;
      } else if ("boolean".equals(argVal)) {
        return boolean.class;
      }
    }
    return Class.forName(argVal);
  }

  private static Class<?> wrapperOf(final Class<?> c) {
    // Reads the default element of a one-element primitive array to get its box class, e.g. int
    // gives Integer 0 and so Integer.class; non-primitive classes come back unchanged.
    return c.isPrimitive() ? Array.get(Array.newInstance(c, 1), 0).getClass() : c;
  }

  @Override
  public Object invoke(final String methodName, final Class[] argTypes, final Object[] args)
      throws Throwable {
    // Ignores methodName and argTypes and calls the preset method on the delegate; exceptions
    // thrown by the target arrive wrapped in InvocationTargetException, as Method.invoke does.
    return m.invoke(this.delegate, args);
  }

  @Override
  public <V> V unmarshalResult(Data resultData, String resultType) {
    if (null == resultData) {
      return null;
    }
    // A null method name and null type Data select the single-result path in dataToArgs, which
    // puts the one value in slot 0.
    final Tuple<String, Object[], Class<?>[], Class> t = dataToArgs(null, resultData, null,
        resultType, this.fs, this.omm, this.marshaller, this.fc);
    assert null != t.getParam2();
    assert 1 == t.getParam2().length;

    @SuppressWarnings("unchecked")
    V v = (V) t.getParam2()[0];
    return v;
  }

  @Override
  public <V> Data marshalResult(String correlationId, Long timeoutInMillis, Boolean needsReliable,
      V result) {
    if (null == result) {
      return null;
    }
    // A Data result is first copied into the FileCache under the correlation id, or a random UUID
    // if there is none, in the "async-controllers" category, with the timeout as time-to-live when
    // given; the cached Data then replaces the result, so what is written refers to a cache entry.
    if (result instanceof Data) {
      final FileCache fc = null == this.fc ? null : this.fc.get();
      if (null == fc) {
        throw new IllegalStateException("data result types are not possible "
            + "because the file caching subsystem is not available");
      }
      String uuid = (null == correlationId ? UUID.randomUUID().toString() : correlationId);
      try {
        FileCache.Options opts = fc.createOptions().categoryType("async-controllers");
        if (null != timeoutInMillis) {
          opts.ttl(timeoutInMillis, TimeUnit.MILLISECONDS);
        }
        fc.put(uuid, fc.createPayload((Data) result), opts);
        final Data fileData = fc.getData("async-controllers", uuid);
        assert null != fileData;
        result = (V) fileData;
      } catch (IOException e) {
        throw new PlatformRuntimeException(e);
      }
    }
    final ByteArrayOutputStream baos = new ByteArrayOutputStream();
    try {
      final ControllerParametersEntityBuilder builder = ControllerParametersEntityBuilder.getBuilder();
      builder.addParameter("0", result);
      final ControllerParametersEntity entity = builder.build();
      try {
        marshallerWrite(this.marshaller, this.fc, timeoutInMillis, needsReliable, entity, baos);
      } catch (IOException e) {
        throw new PlatformRuntimeException(e);
      }
    } catch (UnknownAttributeTypeException e) {
      // If the result's type has no attribute type, a marshaller registered for its class writes
      // the raw object without the entity wrapper, the form dataToArgs' fallback reads; the
      // original exception is rethrown only when no such marshaller exists.
      UnknownAttributeTypeException e1 = e;
      final Marshaller specialMarshaller = omm.getMarshaller(result.getClass(), null);
      if (null != specialMarshaller) {
        try {
          specialMarshaller.write(result, baos, null);
          e1 = null;
        } catch (IOException e11) {
          throw new PlatformRuntimeException(e11);
        }
      }
      if (null != e1) {
        throw e1;
      }
    }
    return new StringData(baos.toByteArray());
  }

  @Override
  public Data marshalThrowable(Throwable throwable) {
    // Captures the throwable with builder.all and writes it with the exception marshaller and a
    // null context, unlike parameter entities, which carry a Data handler.
    final PlatformExceptionInfoBuilder builder = PlatformExceptionInfoBuilder.getBuilder();
    builder.all(throwable);
    final PlatformExceptionInfo oei = builder.build();
    final ByteArrayOutputStream baos = new ByteArrayOutputStream();
    try {
      this.exceptionMarshaller.write(oei, baos, null);
      return new StringData(baos.toByteArray());
    } catch (IOException e) {
      throw new PlatformRuntimeException(e);
    }
  }

  @Override
  public <V> V unmarshalThrowable(final Data error) {
    if (null == error) {
      return null;
    }
    InputStream is = null;
    try {
      is = error.getInputStream();
      final PlatformExceptionInfo oei = this.exceptionMarshaller.read(PlatformExceptionInfo.class,
          is, null);
      is.close();
      return (V) oei.reconstitute();
    } catch (IOException e) {
      throw new PlatformRuntimeException(e);
    } finally {
      if (null != is) {
        try {
          is.close();
        } catch (IOException e) {
          AsyncManagerImpl.LAZY.LOG.swallowing(e);
        }
      }
    }
  }

  /**
   * Looks up a public method, inherited ones included, by name and exact parameter types on the
   * delegate's runtime class. The description defaults to NanoProviderHelper's description of it
   * and the name to its generic signature. It returns name, description and method, and a missing
   * method becomes PlatformRuntimeException.
   */
  public static Tuple<String, String, Method, Void> parse(final Object controllerDelegate,
      final String methodName, final Class<?>[] argTypes, final String actionName, final String suggestedDesc) {
    try {
      final Method m = controllerDelegate.getClass().getMethod(methodName, argTypes);
      final String desc = (null == suggestedDesc ? NanoProviderHelper.getInstance().descriptionOf(
          m) : suggestedDesc);
      final String name = (null == actionName ? m.toGenericString() : actionName);
      return Tuple.create(name, desc, m);
    } catch (NoSuchMethodException e) {
      throw new PlatformRuntimeException(e);
    }
  }
}
