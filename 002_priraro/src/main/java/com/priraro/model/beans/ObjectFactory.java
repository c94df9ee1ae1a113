package com.priraro.model.beans;

import com.priraro.model.reflection.Type;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Makes instances of a bean type and gives access to its properties. The factories of the bean
 * types are listed, one class name a line, in {@code META-INF/services/com.priraro.model.beans.ObjectFactory}
 * and found by the {@link BeanFactory} annotation they carry.
 */
public abstract class ObjectFactory<T> {

  private static final String DESCRIPTOR = "META-INF/services/" + ObjectFactory.class.getName();

  private static volatile Map<Class<?>, ObjectFactory<?>> registry;

  public abstract Type<T> getType();

  public abstract T create();

  public String getDescription() {
    return null;
  }

  /**
   * @throws IllegalArgumentException when there is no such property
   */
  public abstract ObjectProperty getProperty(String name);

  public abstract Collection<ObjectProperty> getProperties();

  public boolean hasProperty(String name) {
    for (ObjectProperty p : getProperties()) {
      if (p.getName().equals(name)) {
        return true;
      }
    }
    return false;
  }

  public void setValue(Object instance, String propertyName, Object value) {
    getProperty(propertyName).set(instance, value);
  }

  public boolean supportsProxies() {
    return false;
  }

  /** A proxy whose getters report to the callback; only if {@link #supportsProxies()}. */
  public Object createProxy(ObjectProxyCallback callback) {
    throw new UnsupportedOperationException("No proxies for " + getType());
  }

  public ObjectProxyCallback getProxyCallback(Object target) {
    throw new UnsupportedOperationException("No proxies for " + getType());
  }

  /** A typed proxy of the bean type reporting its getter calls to the callback. */
  @SuppressWarnings("unchecked")
  public T createBeanProxy(ObjectProxyCallback callback) {
    if (!supportsProxies()) {
      throw new UnsupportedOperationException("No proxies for " + getType());
    }
    return (T) createProxy(callback);
  }

  /** The factory of a bean type, or null when none is registered. */
  @SuppressWarnings("unchecked")
  public static <T> ObjectFactory<T> tryGet(Class<T> beanType) {
    return (ObjectFactory<T>) getRegistry().get(beanType);
  }

  /**
   * @throws IllegalArgumentException when no factory is registered for the type
   */
  public static <T> ObjectFactory<T> get(Class<T> beanType) {
    ObjectFactory<T> factory = tryGet(beanType);
    if (factory == null) {
      throw new IllegalArgumentException("No object factory for " + beanType.getName());
    }
    return factory;
  }

  public static <T> ObjectFactory<T> get(Type<T> beanType) {
    return get(beanType.getUnderlyingType());
  }

  /** The factory of an instance, by its {@link BeanImplementation} or an implemented bean type. */
  @SuppressWarnings("unchecked")
  public static <T> ObjectFactory<T> get(T instance) {
    BeanImplementation impl = instance.getClass().getAnnotation(BeanImplementation.class);
    if (impl != null) {
      return (ObjectFactory<T>) get(impl.value());
    }
    for (Class<?> iface : instance.getClass().getInterfaces()) {
      ObjectFactory<?> factory = tryGet(iface);
      if (factory != null) {
        return (ObjectFactory<T>) factory;
      }
    }
    throw new IllegalArgumentException("No object factory for " + instance.getClass().getName());
  }

  private static Map<Class<?>, ObjectFactory<?>> getRegistry() {
    Map<Class<?>, ObjectFactory<?>> result = registry;
    if (result == null) {
      synchronized (ObjectFactory.class) {
        if (registry == null) {
          registry = loadFactories();
        }
        result = registry;
      }
    }
    return result;
  }

  private static Map<Class<?>, ObjectFactory<?>> loadFactories() {
    Map<Class<?>, ObjectFactory<?>> result = new ConcurrentHashMap<>();
    ClassLoader loader = ObjectFactory.class.getClassLoader();
    try {
      Enumeration<URL> urls = loader.getResources(DESCRIPTOR);
      while (urls.hasMoreElements()) {
        try (BufferedReader reader = new BufferedReader(
            new InputStreamReader(urls.nextElement().openStream(), StandardCharsets.UTF_8))) {
          String line;
          while ((line = reader.readLine()) != null) {
            int hash = line.indexOf('#');
            String name = (hash >= 0 ? line.substring(0, hash) : line).trim();
            if (!name.isEmpty()) {
              Class<?> c = Class.forName(name, true, loader);
              BeanFactory bf = c.getAnnotation(BeanFactory.class);
              // Generated factories are package-private classes with a public constructor.
              Constructor<?> ctor = c.getDeclaredConstructor();
              ctor.setAccessible(true);
              result.put(bf != null ? bf.value() : c, (ObjectFactory<?>) ctor.newInstance());
            }
          }
        }
      }
    } catch (IOException | ReflectiveOperationException e) {
      throw new IllegalStateException("Unable to load the object factories", e);
    }
    return result;
  }
}
