package com.priraro.langpack.common;

import com.priraro.attributes.api.AttributeType;
import com.priraro.common.PlatformRuntimeException;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Name and type helpers shared by the language packs.
 */
public class LangPackUtils {

  private static final Map<String, Class<?>> PRIMITIVES = new HashMap<String, Class<?>>();

  static {
    for (Class<?> c : new Class<?>[] { boolean.class, byte.class, char.class, short.class, int.class,
        long.class, float.class, double.class, void.class }) {
      PRIMITIVES.put(c.getName(), c);
    }
  }

  /**
   * "com.x.Foo" and "com.x.Outer$Foo" give "Foo"; type arguments are kept.
   */
  public static String getSimpleClassName(String className) {
    if (null == className) {
      return null;
    }
    String raw = getRawTypeName(className);
    int pos = Math.max(raw.lastIndexOf('.'), raw.lastIndexOf('$'));
    return (pos < 0) ? className : className.substring(pos + 1);
  }

  /**
   * @return the package of a class name, or null for a null, empty or unqualified name
   */
  public static String getPackageName(String className) {
    if (null == className) {
      return null;
    }
    int pos = getRawTypeName(className).lastIndexOf('.');
    return (pos > 0) ? className.substring(0, pos) : null;
  }

  public static String getPathFromPackage(String packageName) {
    return packageName.replace('.', File.separatorChar);
  }

  /**
   * Loads a class by name, primitive names included.
   *
   * @return the class, or null if it cannot be loaded
   */
  public static Class<?> classForName(String className) {
    if (null == className) {
      return null;
    }
    Class<?> result = PRIMITIVES.get(className);
    if (null == result) {
      try {
        result = Class.forName(className);
      } catch (ClassNotFoundException | LinkageError e) {
        result = null;
      }
    }
    return result;
  }

  /**
   * Like classForName, and also takes the marshalled name of an attribute type, e.g. "string".
   *
   * @throws PlatformRuntimeException if the type is unknown
   */
  public static Class<?> type2Class(String type) {
    Class<?> result = classForName(type);
    if (null == result && null != AttributeType.Type.getTypeForName(type)) {
      result = AttributeType.Type.getTypeForName(type).getActualClass();
    }
    if (null == result) {
      throw new PlatformRuntimeException("unknown type: " + type);
    }
    return result;
  }

  /**
   * The super types of an entity class that are themselves entities, nearest first.
   *
   * @param entityClass the entity class name, may be null
   */
  public static LinkedList<Class<?>> getParentNode(String entityClass, AbstractTypeMapper typeMapper) {
    LinkedList<Class<?>> result = new LinkedList<Class<?>>();
    Class<?> clazz = classForName(entityClass);
    if (null == clazz) {
      return result;
    }
    LinkedList<Class<?>> toVisit = new LinkedList<Class<?>>();
    addSuperTypes(clazz, toVisit);
    while (!toVisit.isEmpty()) {
      Class<?> c = toVisit.removeFirst();
      if (result.contains(c)) {
        continue;
      }
      if (null != typeMapper.getEntityName(c.getName())) {
        result.add(c);
      } else {
        addSuperTypes(c, toVisit);
      }
    }
    return result;
  }

  private static void addSuperTypes(Class<?> c, LinkedList<Class<?>> toVisit) {
    if (null != c.getSuperclass() && Object.class != c.getSuperclass()) {
      toVisit.add(c.getSuperclass());
    }
    for (Class<?> i : c.getInterfaces()) {
      toVisit.add(i);
    }
  }

  /**
   * "List&lt;Foo&gt;" gives "List".
   */
  public static String getRawTypeName(String typeName) {
    int pos = typeName.indexOf('<');
    return (pos < 0) ? typeName : typeName.substring(0, pos);
  }

  /**
   * @return true for primitives and the JDK's own types
   */
  public static boolean isSimpleType(String className) {
    return PRIMITIVES.containsKey(className) || className.startsWith("java.");
  }

  public static String lowerFirstCase(String s) {
    return lowerFirstLetter(s);
  }

  public static String lowerFirstLetter(String s) {
    if (null == s || s.isEmpty()) {
      return s;
    }
    return Character.toLowerCase(s.charAt(0)) + s.substring(1);
  }

  public static String upperFirstLetter(String s) {
    if (null == s || s.isEmpty()) {
      return s;
    }
    return Character.toUpperCase(s.charAt(0)) + s.substring(1);
  }

  /**
   * Replaces each character that is neither a letter nor a digit, or drops it when the
   * replacement is null.
   */
  public static String filterOutNonLetterAndNumber(String s, Character replacement) {
    StringBuilder sb = new StringBuilder();
    for (char c : s.toCharArray()) {
      if (Character.isLetterOrDigit(c)) {
        sb.append(c);
      } else if (null != replacement) {
        sb.append(replacement.charValue());
      }
    }
    return sb.toString();
  }
}
