package com.priraro.langpack.common;

import com.priraro.attributes.api.AttributeType;
import com.priraro.common.PlatformRuntimeException;
import com.priraro.inject.Contract;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Maps platform types to the types of a target language. It learns the entities of a run before
 * mapping, and collects the enums it meets so they can be generated.
 */
@Contract
public abstract class AbstractTypeMapper {

  private final Set<EnumInfo> enums = new LinkedHashSet<EnumInfo>();
  private final Map<String, String> entityTypes = new HashMap<String, String>();
  private Map<String, String> namespaceMapping = Collections.emptyMap();

  /**
   * Forgets the entities and enums of an earlier run.
   *
   * @param namespaceMapping package to namespace, "*" for any other package
   */
  public synchronized void reset(Map<String, String> namespaceMapping) {
    enums.clear();
    entityTypes.clear();
    this.namespaceMapping = (null == namespaceMapping) ? Collections.<String, String>emptyMap() : namespaceMapping;
  }

  public synchronized void addEntity(String className, String entityType) {
    entityTypes.put(className, entityType);
  }

  /**
   * @return the entity type of a class name, or null when the class is not an entity
   */
  public synchronized String getEntityName(String className) {
    return entityTypes.get(className);
  }

  public synchronized Set<EnumInfo> getEnums() {
    return new LinkedHashSet<EnumInfo>(enums);
  }

  protected synchronized void addEnum(Class<?> enumClass) {
    enums.add(new EnumInfo(enumClass));
  }

  /**
   * @return the namespace mapped to the package of the class, else the "*" one, else ""
   */
  public String getNamespace(String className) {
    String result = namespaceMapping.get(LangPackUtils.getPackageName(className));
    if (null == result) {
      result = namespaceMapping.get("*");
    }
    return (null == result) ? "" : result;
  }

  /**
   * Maps a class or type name, or the marshalled name of an attribute type. An unknown name is
   * taken as a generated type of that name.
   */
  public LocalTypeInfo getLocalType(String type, boolean optional) {
    Class<?> clazz;
    try {
      clazz = LangPackUtils.type2Class(type);
    } catch (PlatformRuntimeException e) {
      String simpleName = LangPackUtils.getSimpleClassName(type);
      return new LocalTypeInfo(simpleName, simpleName, null,
          type.indexOf('.') > 0 ? Collections.singleton(type) : Collections.<String>emptySet());
    }
    return getLocalType(clazz, optional);
  }

  /**
   * Maps a class, or a parameterized collection to a list of its element type.
   */
  public LocalTypeInfo getLocalType(Type type, boolean optional) {
    if (type instanceof Class) {
      return getLocalType((Class<?>) type, optional);
    }
    if (type instanceof ParameterizedType) {
      ParameterizedType pt = (ParameterizedType) type;
      Class<?> raw = (Class<?>) pt.getRawType();
      if (Collection.class.isAssignableFrom(raw) && pt.getActualTypeArguments().length == 1) {
        Type arg = pt.getActualTypeArguments()[0];
        return getListType(arg instanceof Class ? getLocalType((Class<?>) arg, true)
            : getLocalType(arg.getTypeName(), true));
      }
      return getLocalType(raw, optional);
    }
    throw new PlatformRuntimeException("unsupported type: " + type);
  }

  public LocalTypeInfo getListType(String elemType) {
    return getListType(getLocalType(elemType, true));
  }

  public LocalTypeInfo getSimpleLocalType(Class<?> clazz) {
    return getLocalType(clazz, false);
  }

  /**
   * @return true if the beans' default parent type already has a getter for the attribute
   */
  public boolean isCommonAttribute(String attributeName) {
    Class<?> parent = getResourceNodeClass();
    if (null == parent || null == attributeName) {
      return false;
    }
    String suffix = LangPackUtils.upperFirstLetter(attributeName);
    for (Method m : parent.getMethods()) {
      if (m.getParameterTypes().length == 0 && (m.getName().equals("get" + suffix) || m.getName().equals("is" + suffix))) {
        return true;
      }
    }
    return false;
  }

  /**
   * @return the attribute type a class is marshalled as, or null if it has none
   */
  protected AttributeType.Type getMetaType(Class<?> clazz) {
    if (void.class == clazz || Void.class == clazz) {
      return null;
    }
    return AttributeType.Type.getTypeForClass(clazz);
  }

  /**
   * Maps a class to the target language; an enum is also recorded through addEnum.
   *
   * @param optional true if the value may be absent, so a primitive becomes its object type
   */
  public abstract LocalTypeInfo getLocalType(Class<?> clazz, boolean optional);

  /**
   * @return the list type of the given element type
   */
  public abstract LocalTypeInfo getListType(LocalTypeInfo elemType);

  /**
   * @return the default parent type of beans, or null if they have none
   */
  public abstract LocalTypeInfo getResourceNodeType();

  /**
   * @return the class behind getResourceNodeType, or null
   */
  protected abstract Class<?> getResourceNodeClass();

  /**
   * @throws PlatformRuntimeException if the attribute cannot be mapped
   */
  public abstract AbstractField attribute2Field(AttributeType<?> attribute, LangValidator langValidator);
}
