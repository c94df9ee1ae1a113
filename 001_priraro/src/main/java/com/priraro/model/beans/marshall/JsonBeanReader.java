/*
 * Turns a stream of JSON tokens from a JsonReaderAdapter into a bean made by an ObjectFactory,
 * setting each known property as its value token arrives. Attributes the factory has no property
 * for are parsed generically into maps, lists and strings and held aside. If a "magnet-type"
 * attribute then selects a different factory, the bean built so far is copied into a new instance
 * and the held-aside values are rebuilt into it through the map-based helpers. Scalar text becomes
 * typed values through a static converter table keyed by class, with byte arrays decoded by the
 * injected Base64 and enums matched by constant name. Data-valued properties are collected as
 * name/value references and passed to an optional DataReadHandler once the object's end token has
 * been consumed.
 */
package com.priraro.model.beans.marshall;

import com.priraro.api.MagnetUri;
import com.priraro.attributes.api.AttributeValueConverter;
import com.priraro.model.impl.attributes.ByteArrayData;
import com.priraro.attributes.api.Data;
import com.priraro.attributes.api.DataReadHandler;
import com.priraro.model.impl.attributes.StringData;
import com.priraro.base64.Base64;
import com.priraro.common.SimpleReference;
import com.priraro.common.api.Reference;
import com.priraro.converters.api.StringConverter;
import com.priraro.converters.impl.BasicStringConverter;
import com.priraro.converters.impl.BigDecimalStringConverter;
import com.priraro.converters.impl.BigIntegerStringConverter;
import com.priraro.converters.impl.BooleanStringConverter;
import com.priraro.converters.impl.ByteStringConverter;
import com.priraro.converters.impl.CharStringConverter;
import com.priraro.converters.impl.DateStringConverter;
import com.priraro.converters.impl.DoubleStringConverter;
import com.priraro.converters.impl.FloatStringConverter;
import com.priraro.converters.impl.IntegerStringConverter;
import com.priraro.converters.impl.LongStringConverter;
import com.priraro.converters.impl.MagnetUriStringConverter;
import com.priraro.converters.impl.ShortStringConverter;
import com.priraro.converters.impl.UriStringConverter;
import com.priraro.converters.impl.UrlStringConverter;
import com.priraro.converters.impl.UuidStringConverter;
import com.priraro.model.beans.ObjectFactory;
import com.priraro.model.beans.ObjectProperty;
import com.priraro.model.beans.spi.ObjectFactoryMapper;
import com.priraro.model.reflection.Type;

import java.io.IOException;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * 1. build container of the type required
 * 2. iterate the properties and setValue
 *
 * Token types: 0 value, 1 start object, 2 end object, 3 start array, 4 end array, 5 attribute, 6 null.
 */
public class JsonBeanReader {
  /**
   * Decoder for byte[] values; it is also handed to the adapter's parseInlineData for inline data
   * objects.
   */
  private final Base64 base64;
  /**
   * Maps a "magnet-type" tag to a factory. When null, type tags are read but ignored, and the
   * declared class's factory is kept.
   */
  private final ObjectFactoryMapper factoryMapper;


  /**
   * Both collaborators are fixed for the reader's lifetime; the converter table below is static
   * and shared by all readers.
   */
  public JsonBeanReader(Base64 base64, ObjectFactoryMapper mapper) {
    this.base64 = base64;
    this.factoryMapper = mapper;
  }

  /**
   * Read an object from the outputClass.
   * @param adapter the adapter to use to consume the object.
   * @param outputClass the class we expect.
   * @return the resulting root object.
   * @throws IOException
   */
  public Object read(JsonReaderAdapter adapter, Class<?> outputClass) throws IOException {
    // No data handler is passed, so any data references found while reading are dropped.
    return read(adapter, outputClass, null);
  }

  /**
   * Data targets skip the factory path: the adapter parses the inline object itself. Any other
   * class must have an ObjectFactory, or an IllegalArgumentException is thrown before any token is
   * consumed.
   */
  public Object read(JsonReaderAdapter adapter, Class<?> outputClass, DataReadHandler dataHandler) throws IOException {

    // early exit if the desired class is a Data type.
    if (Data.class.isAssignableFrom(outputClass)) {
      try {
        return adapter.parseInlineData(base64);
      } catch (MarshallingException e) {
        // Parse failures are wrapped so that callers only have to handle IOException.
        throw new IOException(e);
      }
    }

    ObjectFactory<?> objectFactory = ObjectFactory.tryGet(outputClass);
    if (objectFactory == null) {
      throw new IllegalArgumentException("The class " + outputClass.getName() + " does not have an ObjectFactory");
    }
    return read(adapter, objectFactory, dataHandler);
  }

  /**
   * Read an object using the supplied factory.
   * @param adapter the adapter to use to consume the object stream.
   * @param objectFactory the factory to use.
   * @return the object read.
   * @throws IOException
   */
  public Object read(JsonReaderAdapter adapter, ObjectFactory<?> objectFactory) throws IOException {
    return read(adapter, objectFactory, null);
  }

  /**
   * Read an object using an adapter.
   *
   * @param adapter       the adapter to use to consume the object stream.
   * @param objectFactory the factory to use.
   * @param dataHandler callback to handle reading the data object.
   * @return the object read.
   * @throws IOException when there is an IO problem.
   */
  public Object read(JsonReaderAdapter adapter, ObjectFactory<?> objectFactory, DataReadHandler dataHandler)
      throws IOException {

    //
    // capture information about each property.
    //
    Object resultObject = objectFactory.create();
    // Holds values of attributes the current factory has no property for, as raw strings, maps,
    // lists or nulls, so they can still be applied if a later magnet-type switches to a factory
    // that knows them.
    Map<String, Object> temporaryHolder = new HashMap<>();
    // Maps a property name to its data string for scalar Data values; a second value under the
    // same name replaces the first.
    Map<String, String> dataReferences = new HashMap<>();
    // Array elements may share a property name, so each reference is kept as a name/value pair.
    List<String[]> arrayDataReferences = new ArrayList<>();
    try {

      // The stream must sit on a start-object token (type 1). Anything else is a state error
      // thrown directly, not wrapped in IOException.
      int tokenType = adapter.getTokenType();
      if (tokenType != 1) {
        throw new IllegalStateException("Missing start object token '{'");
      }
      adapter.consumeStart();
      // Runs until the end-object token (type 2). Each attribute token yields one name, and the
      // value token that follows decides which case below handles it.
      while ((tokenType = adapter.getTokenType()) != 2) {

        //
        // We are interested in attributes
        //
        if (tokenType == 5) {
          String propertyName = adapter.getAttributeName();
          // The "magnet-type" value names the concrete type and is never set as a property.
          // Attributes seen before it have already been set or held aside, so both are carried
          // into the new bean; attributes after it go straight to the new bean.
          if (propertyName.equals("magnet-type")) {
            String magnetTypeName = adapter.getAttributeContent();
            if (factoryMapper != null) {
              ObjectFactory newFactory = factoryMapper.getFactoryForType(magnetTypeName);
              // The factories are compared by identity, so getting the same factory back keeps the
              // current bean unchanged.
              if (newFactory != null && newFactory != objectFactory) {
                Object newResult = newFactory.create();
                applyProperties(newResult, newFactory, resultObject, objectFactory, temporaryHolder, dataHandler);
                objectFactory = newFactory;
                resultObject = newResult;
              }
            }
            // The tag's content has already been read, so skipping the value dispatch keeps the
            // stream aligned.
            continue;
          }

          //
          // get the property called propertyName
          //
          ObjectProperty objectProperty = null;
          // A name the factory does not know leaves objectProperty null, and every case below then
          // routes the value into temporaryHolder.
          if (objectFactory.hasProperty(propertyName)) {
            objectProperty = objectFactory.getProperty(propertyName);
          }

          // After the attribute name, the token type now describes the value.
          tokenType = adapter.getTokenType();
          switch (tokenType) {
            case 0: {
              //
              // If there is no property then put the raw object into the holder
              //
              if (objectProperty == null) {
                // With no property there is no target type, so the content is kept as an untyped
                // string and converted later if a factory switch finds a property for it.
                temporaryHolder.put(propertyName, adapter.getAttributeContent());
                break;
              }

              //
              // We can get the content specific to the data type, then process it
              //
              Class propertyClass = objectProperty.getType().getUnderlyingType();
              // The adapter is given the target class when it reads the value text.
              String valueAsString = adapter.getAttributeContent(propertyClass);
              // Reference, Data and plain types are split out in convertAndProcessProperty, which
              // also records Data strings in dataReferences.
              Object valueToSet = convertAndProcessProperty(dataReferences, objectProperty, propertyClass, valueAsString);
              objectProperty.set(resultObject, valueToSet);
              break;

            }
            case 3: {
              if (objectProperty == null) {
                // Unknown arrays are consumed whole into nested lists and maps so that the stream
                // stays positioned after the array.
                temporaryHolder.put(propertyName, consumeEntireArray(adapter));
                break;
              }
              adapter.consumeStartArray();
              Class propertyClass = objectProperty.getType().getUnderlyingType();

              // The element class comes from the array component type, or else from a collection's
              // first type argument; for example List<String> gives String. A property that is
              // neither array nor collection fails with MarshallingException.
              Type componentType = objectProperty.getType().getComponentType();
              Class componentClass;
              if (componentType != null) {
                componentClass = componentType.getUnderlyingType();
              } else {
                if (Collection.class.isAssignableFrom(propertyClass)) {
                  componentClass = ((Type) objectProperty.getType().getTypeArguments().get(0)).getUnderlyingType();
                } else {
                  throw new MarshallingException("Array properties must have a component type : " + objectProperty.getName());
                }
              }


              List toAccumulate = new ArrayList();
              // An element class with a factory means each element is a nested object read by
              // recursing into read, which itself requires a start-object token. Otherwise the
              // elements are scalars or Data.
              ObjectFactory componentFactory = ObjectFactory.tryGet(componentClass);
              if (componentFactory != null) {
                while (adapter.getTokenType() != 4) {
                  toAccumulate.add(read(adapter, componentClass, dataHandler));
                }
              } else {
                boolean isData = Data.class.isAssignableFrom(componentClass);
                while ((tokenType = adapter.getTokenType()) != 4) {
                  if (isData) {
                    // there may be some data content for one of the array elements.
                    if (tokenType == 1) {
                      toAccumulate.add(adapter.parseInlineData(base64));
                    } else {
                      String valueAsString = adapter.getAttributeContent(componentClass);
                      StringData dataString = new StringData(valueAsString);
                      if (dataReferences != null) {
                        arrayDataReferences.add(new String[] {objectProperty.getName(), dataString.toString()});
                      }
                      toAccumulate.add(dataString);
                    }
                  } else {
                    String valueAsString = adapter.getAttributeContent(componentClass);
                    toAccumulate.add(convertValue(valueAsString, componentClass));
                  }
                }
              }
              if (propertyClass.isArray()) {

                // Array.set unwraps boxed values when the component is primitive. For an int[]
                // property with texts "1", "2" and "3", the Integer converter yields boxed values
                // that fill a new int[3] holding {1, 2, 3}.
                Object targetArray = Array.newInstance(componentClass, toAccumulate.size());
                int pos = 0;
                for (Object object : toAccumulate) {
                  Array.set(targetArray, pos++, object);
                }
                objectProperty.set(resultObject, targetArray);
              } else {
                // Set-typed properties get a HashSet, so duplicates collapse and order is lost.
                // Every other collection receives the ArrayList as built.
                Collection convertedCollection = convertCollection(propertyClass, toAccumulate);
                objectProperty.set(resultObject, convertedCollection);
              }

              // Each element read above stops at the end-array token (type 4), which is consumed
              // only here, after the property has been set.
              adapter.consumeEndArray();
              break;
            }
            case 1: {
              if (objectProperty == null) {
                // An unknown nested object is kept as a Map of its fields for a possible rebuild
                // after a type switch.
                Object result = consumeEntireObject(adapter);
                temporaryHolder.put(propertyName, result);
              } else {
                Class<?> propertyClass = objectProperty.getType().getUnderlyingType();
                Object propertyValue;
                //
                // is the objectProperty a Reference?
                //
                if (propertyClass.isAssignableFrom(Reference.class)) {
                  propertyClass = ((Type) objectProperty.getType().asType(Reference.class).getTypeArguments().get(0)).getUnderlyingType();
                  //noinspection unchecked
                  propertyValue = new SimpleReference(read(adapter, propertyClass));
                } else {
                  propertyValue = read(adapter, propertyClass, dataHandler);
                }
                objectProperty.set(resultObject, propertyValue);
              }
              break;
            }
            case 6: {
              // The null token is consumed first. For a known property, only a Reference-typed
              // property is set, to an empty SimpleReference; any other property keeps the value
              // the factory's create gave it.
              adapter.consumeNull();
              if (objectProperty == null) {
                temporaryHolder.put(propertyName, null);
              } else if (objectProperty.getType().getUnderlyingType().isAssignableFrom(Reference.class)) {
                objectProperty.set(resultObject, new SimpleReference());
              }
              break;
            }
            default:
              // Value token types other than 0, 1, 3 and 6 abort the read.
              throw new UnsupportedOperationException("The token type " + tokenType + " is not yet supported");
          }
        }
      }
      // The object's end token is consumed only after the loop has seen type 2.
      adapter.consumeEnd();
    } catch (MarshallingException e) {
      throw new IOException(e);
    }

    // References are reported only after the whole object has been read, so the handler gets the
    // final bean after any magnet-type switch rather than a discarded instance.
    if (dataHandler != null && !dataReferences.isEmpty()) {
      for (Map.Entry<String, String> dataReference : dataReferences.entrySet()) {
        dataHandler.registerDataReference(resultObject, dataReference.getKey(), dataReference.getValue());
      }
    }
    if (dataHandler != null) {
      for (String[] arrayReference : arrayDataReferences) {
        dataHandler.registerDataReference(resultObject, arrayReference[0], arrayReference[1]);
      }
    }
    return resultObject;
  }

  /**
   * A Reference property is unwrapped to its type argument, converted, and wrapped in a
   * SimpleReference. For a Reference<Integer> with text "42", Integer is not assignable from Data,
   * so convertValue yields 42, which is then wrapped. A Data target instead becomes StringData of
   * the raw text, and its name is recorded in dataReferences.
   */
  private Object convertAndProcessProperty(Map<String, String> dataReferences, ObjectProperty objectProperty, Class propertyClass, String valueAsString) {
    Object valueToSet;
    //
    // is the objectProperty a Reference?
    //
    if (propertyClass.isAssignableFrom(Reference.class)) {
      propertyClass = ((Type) objectProperty.getType().asType(Reference.class).getTypeArguments().get(0)).getUnderlyingType();
      if (propertyClass.isAssignableFrom(Data.class)) {
        StringData dataString = new StringData(valueAsString);
        if (dataReferences != null) {
          dataReferences.put(objectProperty.getName(), dataString.toString());
        }
        valueToSet = dataString;
      } else {
        valueToSet = convertValue(valueAsString, propertyClass);
      }
      //noinspection unchecked
      valueToSet = new SimpleReference(valueToSet);
    } else {
      if (propertyClass.isAssignableFrom(Data.class)) {
        StringData dataString = new StringData(valueAsString);
        if (dataReferences != null) {
          dataReferences.put(objectProperty.getName(), dataString.toString());
        }
        valueToSet = dataString;
      } else {
        valueToSet = convertValue(valueAsString, propertyClass);
      }
    }
    return valueToSet;
  }

  /**
   * Every property of the old factory is read from the old bean and set on the new one by name.
   * Held-aside values are then applied only when the new factory has a property of that name; the
   * rest are discarded.
   */
  private void applyProperties(Object newResult, ObjectFactory newFactory, Object oldResult, ObjectFactory<?> oldFactory,
                               Map<String, Object> temporaryHolder, DataReadHandler dataReadHandler) throws MarshallingException {
    for (ObjectProperty oldProperty : oldFactory.getProperties()) {
      String propertyName = oldProperty.getName();
      Object oldValue = oldProperty.get(oldResult);
      //noinspection unchecked
      newFactory.setValue(newResult, propertyName, oldValue);
    }
    for (Map.Entry<String, Object> tempEntry : temporaryHolder.entrySet()) {
      String propertyName = tempEntry.getKey();
      if (!newFactory.hasProperty(propertyName)) {
        continue;
      }
      ObjectProperty objectProperty = newFactory.getProperty(propertyName);
      Object propertyValue = tempEntry.getValue();
      applyOneProperty(newResult, newFactory, objectProperty, propertyValue, dataReadHandler);
    }
  }

  private void applyOneProperty(Object newResult, ObjectFactory newFactory, ObjectProperty objectProperty, Object propertyValue,
                                DataReadHandler dataReadHandler) throws MarshallingException {
    // The untyped held value is first shaped to the property's type and then set through the
    // factory by name.
    Object convertedPropertyValue = convertOneMapValue(objectProperty, newResult, propertyValue, dataReadHandler);
    //noinspection unchecked
    newFactory.setValue(newResult, objectProperty.getName(), convertedPropertyValue);
  }

  /**
   * Held values are untyped. A map becomes Data when the target is a Data type and a nested bean
   * otherwise, a collection becomes an array or collection, and anything else is treated as text
   * and converted by the property's class. Data strings are registered with the handler at once,
   * against targetObject.
   */
  private Object convertOneMapValue(ObjectProperty objectProperty, Object targetObject, Object propertyValue, DataReadHandler dataReadHandler) throws MarshallingException {
    if (propertyValue instanceof Map) {
      if (Data.class.isAssignableFrom(objectProperty.getType().getUnderlyingType())) {
        try {
          //noinspection unchecked
          return convertDataMap((Map) propertyValue);
        } catch (IOException e) {
          throw new MarshallingException(e);
        }
      }
      //noinspection unchecked
      return buildBeanFromMap(objectProperty.getType().getUnderlyingType(), (Map) propertyValue, dataReadHandler);
    } else if (propertyValue instanceof Collection) {
      return buildArrayValue(objectProperty, targetObject, (List) propertyValue, dataReadHandler);
    } else {
      Class propertyClass = objectProperty.getType().getUnderlyingType();
      // The cast relies on the generic consumers storing every scalar as a string.
      Object toReturn = convertValue((String) propertyValue, propertyClass);
      if (Data.class.isAssignableFrom(propertyClass)) {
        if (dataReadHandler != null) {
          dataReadHandler.registerDataReference(targetObject, objectProperty.getName(), (String) toReturn);
        }
        return new StringData((String) toReturn);
      }
      return toReturn;
    }
  }

  /**
   * Mirrors the array case in read, but works on an already parsed list instead of live tokens.
   */
  private Object buildArrayValue(ObjectProperty objectProperty, Object targetObject, List propertyValue, DataReadHandler dataHandler)
      throws MarshallingException {
    Class propertyClass = objectProperty.getType().getUnderlyingType();

    Type componentType = objectProperty.getType().getComponentType();
    Class componentClass;
    if (componentType != null) {
      componentClass = componentType.getUnderlyingType();
    } else {
      if (Collection.class.isAssignableFrom(propertyClass)) {
        componentClass = ((Type) objectProperty.getType().getTypeArguments().get(0)).getUnderlyingType();
      } else {
        throw new MarshallingException("Array properties must have a component type : " + objectProperty.getName());
      }

    }

    List toAccumulate = new ArrayList();

    ObjectFactory componentFactory = ObjectFactory.tryGet(componentClass);
    if (componentFactory != null) {
      // When the element class has a factory, each entry must be a Map; the cast fails on any
      // other entry.
      for (Object arrayEntry : propertyValue) {
        //noinspection unchecked
        Object converted = buildBeanFromMap(componentClass, (Map) arrayEntry, dataHandler);
        toAccumulate.add(converted);
      }
    } else {
      boolean isData = Data.class.isAssignableFrom(componentClass);
      for (Object arrayEntry : propertyValue) {
        Object entryToAccumulate = null;
        if (isData) {
          // there may be some data content for one of the array elements.
          if (arrayEntry instanceof Map) {
            try {
              //noinspection unchecked
              entryToAccumulate = convertDataMap((Map) arrayEntry);
            } catch (IOException e) {
              throw new MarshallingException(e);
            }
          } else {
            String dataStringValue = (String) arrayEntry;
            entryToAccumulate = new StringData(dataStringValue);
            if (dataHandler != null) {
              dataHandler.registerDataReference(targetObject, objectProperty.getName(), dataStringValue);
            }
          }
        } else {
          entryToAccumulate = convertValue((String) arrayEntry, componentClass);
        }
        toAccumulate.add(entryToAccumulate);
      }
    }
    if (propertyClass.isArray()) {

      Object targetArray = Array.newInstance(componentClass, toAccumulate.size());
      int pos = 0;
      for (Object object : toAccumulate) {
        Array.set(targetArray, pos++, object);
      }
      return targetArray;
    } else {
      return convertCollection(propertyClass, toAccumulate);
    }
  }

  /**
   * The "content" text is decoded through convertValue's byte[] branch, because no converter is
   * registered for byte[], and is paired with "mediaType" in a ByteArrayData.
   */
  private Data convertDataMap(Map arrayEntry) throws IOException {
    String mediaType = (String) arrayEntry.get("mediaType");
    String contentString = (String) arrayEntry.get("content");
    byte[] contentBytes = convertValue(contentString, byte[].class);
    return new ByteArrayData(contentBytes, mediaType);
  }

  /**
   * The map's own "magnet-type" tag takes priority over the declared class, whose factory is used
   * only as a fallback. Every property of the chosen factory is applied, so a property missing
   * from the map is applied with a null value.
   */
  private Object buildBeanFromMap(Class beanClass, Map propertyMap, DataReadHandler dataReadHandler) throws MarshallingException {
    String typeTag = (String) propertyMap.get("magnet-type");
    ObjectFactory beanFactory = null;
    if (factoryMapper != null && typeTag != null) {
      beanFactory = factoryMapper.getFactoryForType(typeTag);
    }
    if (beanFactory == null) {
      beanFactory = ObjectFactory.tryGet(beanClass);
    }
    if (beanFactory == null) {
      throw new MarshallingException("unable to get factory for" + beanClass.getName());
    }

    Object newBean = beanFactory.create();
    for (Object property : beanFactory.getProperties()) {
      ObjectProperty beanProperty = (ObjectProperty) property;
      //noinspection unchecked
      applyOneProperty(newBean, beanFactory, beanProperty, propertyMap.get(beanProperty.getName()), dataReadHandler);
    }
    return newBean;
  }

  /**
   * Generic array reader: nested objects become maps, nested arrays become lists, and scalars
   * become strings. A null token (type 6) directly inside such an array falls to the default case
   * and throws.
   */
  private Object consumeEntireArray(JsonReaderAdapter adapter) throws MarshallingException {
    adapter.consumeStartArray();
    int tokenType;
    List<Object> temporaryHolder = new ArrayList<>();
    while ((tokenType = adapter.getTokenType()) != 4) {
      switch(tokenType) {
        case 1:
          temporaryHolder.add(consumeEntireObject(adapter));
          break;
        case 3:
          temporaryHolder.add(consumeEntireArray(adapter));
          break;
        case 0:
          temporaryHolder.add(adapter.getAttributeContent());
          break;
        default:
          throw new UnsupportedOperationException("The token type " + tokenType + " is not yet supported");
      }
    }
    adapter.consumeEndArray();
    return temporaryHolder;
  }

  /**
   * A name token only sets currentFieldName, and the following value token is stored under it; a
   * repeated name keeps the last value. Nulls are stored as null entries.
   */
  private Object consumeEntireObject(JsonReaderAdapter adapter) throws MarshallingException {
    int tokenType;
    adapter.consumeStart();
    Map<String, Object> temporaryHolder = new HashMap<>();
    String currentFieldName = null;
    // Consume the parts of the Map
    while ((tokenType = adapter.getTokenType()) != 2) {

      switch (tokenType) {
        case 5:
          currentFieldName = adapter.getAttributeName();
          break;

        case 0:
          temporaryHolder.put(currentFieldName, adapter.getAttributeContent());
          break;

        case 1:
          temporaryHolder.put(currentFieldName, consumeEntireObject(adapter));
          break;

        case 3:
          temporaryHolder.put(currentFieldName, consumeEntireArray(adapter));
          break;

        case 6:
          temporaryHolder.put(currentFieldName, null);
          adapter.consumeNull();
          break;

        default:
          throw new UnsupportedOperationException("The token type " + tokenType + " is not yet supported");
      }
    }
    adapter.consumeEnd();
    return temporaryHolder;
  }


  /**
   * Only Set-assignable classes are copied into a HashSet; any other class receives the list
   * itself.
   */
  private Collection convertCollection(Class propertyClass, List toAccumulate) {
    if (Set.class.isAssignableFrom(propertyClass)) {
      return new HashSet(toAccumulate);
    } else {
      return toAccumulate;
    }
  }

  /**
   * Lookups use the exact class as key, so subclasses of a registered class find no converter.
   * Primitive types are registered under both the wrapper class and the primitive TYPE, so int and
   * Integer properties convert the same way.
   */
  private static HashMap<Class, AttributeValueConverter> converters = new HashMap<Class, AttributeValueConverter>();

  static {
    AttributeValueConverter stringConverter = (AttributeValueConverter) new BasicStringConverter();
    converters.put(java.lang.String.class, stringConverter);

    BooleanStringConverter booleanConverter = new BooleanStringConverter();
    ((HashMap) converters).put(java.lang.Boolean.class, booleanConverter);
    ((HashMap) converters).put(Boolean.TYPE, booleanConverter);

    ByteStringConverter byteConverter = new ByteStringConverter();
    ((HashMap) converters).put(java.lang.Byte.class, byteConverter);
    ((HashMap) converters).put(Byte.TYPE, byteConverter);

    CharStringConverter charConverter = new CharStringConverter();
    ((HashMap) converters).put(java.lang.Character.class, charConverter);
    ((HashMap) converters).put(Character.TYPE, charConverter);

    IntegerStringConverter integerConverter = new IntegerStringConverter();
    ((HashMap) converters).put(java.lang.Integer.class, integerConverter);
    ((HashMap) converters).put(Integer.TYPE, integerConverter);

    BigIntegerStringConverter bigIntegerConverter = new BigIntegerStringConverter();
    ((HashMap) converters).put(java.math.BigInteger.class, bigIntegerConverter);

    LongStringConverter longConverter = new LongStringConverter();
    ((HashMap) converters).put(java.lang.Long.class, longConverter);
    ((HashMap) converters).put(Long.TYPE, longConverter);

    ShortStringConverter shortConverter = new ShortStringConverter();
    ((HashMap) converters).put(java.lang.Short.class, shortConverter);
    ((HashMap) converters).put(Short.TYPE, shortConverter);

    DateStringConverter dateConverter = new DateStringConverter();
    ((HashMap) converters).put(java.util.Date.class, dateConverter);

    FloatStringConverter floatConverter = new FloatStringConverter();
    ((HashMap) converters).put(java.lang.Float.class, floatConverter);
    ((HashMap) converters).put(Float.TYPE, floatConverter);
    DoubleStringConverter doubleConverter = new DoubleStringConverter();
    ((HashMap) converters).put(Double.class, doubleConverter);
    ((HashMap) converters).put(Double.TYPE, doubleConverter);
    BigDecimalStringConverter bigDecimalConverter = new BigDecimalStringConverter();
    ((HashMap) converters).put(java.math.BigDecimal.class, bigDecimalConverter);

    MagnetUriStringConverter magnetUriConverter = new MagnetUriStringConverter();
    ((HashMap) converters).put(MagnetUri.class, magnetUriConverter);
    UriStringConverter uriConverter = new UriStringConverter();
    ((HashMap) converters).put(URI.class, uriConverter);
    UrlStringConverter urlConverter = new UrlStringConverter();
    ((HashMap) converters).put(URL.class, urlConverter);

    UuidStringConverter uuidConverter = new UuidStringConverter();
    ((HashMap) converters).put(java.util.UUID.class, uuidConverter);

  }

  /**
   * Lookup order is a registered converter, then byte[] through Base64, then enums by constant
   * name, and otherwise the text itself under an unchecked cast. For an enum Color, "RED" gives
   * Color.RED, and Enum.valueOf throws IllegalArgumentException for a name it does not know.
   */
  private <T> T convertValue(String valueAsString, Class<T> propertyClass) {

    @SuppressWarnings("unchecked")
    StringConverter<T> converter = (StringConverter<T>) converters.get(propertyClass);
    if (converter != null) {
      return converter.valueOf(valueAsString);
    }
    // byte[] is handled here because the converter table has no entry for it.
    if (byte[].class == propertyClass) {
      //noinspection unchecked
      return (T) base64.decode(valueAsString);
    } else if (propertyClass.isEnum()) {
      //noinspection unchecked
      return (T) Enum.valueOf((Class<Enum>) propertyClass, valueAsString);
    } else {
      //noinspection unchecked
      return (T) valueAsString;
    }
  }
}
