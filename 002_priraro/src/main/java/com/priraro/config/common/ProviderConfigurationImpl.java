package com.priraro.config.common;

import com.priraro.attributes.api.AttributeSchema;
import com.priraro.attributes.api.AttributeSchemaBuilder;
import com.priraro.common.api.SecuritySensitive;
import com.priraro.config.api.Configuration;
import com.priraro.config.spi.ProviderConfiguration;
import com.priraro.inject.DefaultValue;
import com.priraro.model.api.common.BasicAttributeSchema;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * A configuration held as attribute values; its bean is a proxy that falls back to the
 * {@link DefaultValue}s of the bean type.
 */
public class ProviderConfigurationImpl<T> implements ProviderConfiguration<T>, Configuration {

    private final String name;
    private final String instanceId;
    private final Class<T> configType;
    private final Map<String, Object> attributes;
    private final boolean defaultConfig;
    private String fileNamePath;
    private T bean;

    /**
     * @param propertiesOrBean a {@link Properties}, a map of values, an instance of the bean type,
     *                         or null for the defaults only
     */
    public ProviderConfigurationImpl(String name, String instanceId, Object propertiesOrBean, Class<T> configType,
                                     boolean defaultConfig) {
        this.name = name;
        this.instanceId = instanceId;
        this.configType = configType;
        this.defaultConfig = defaultConfig;
        Map<String, Object> attrs = new LinkedHashMap<String, Object>();
        if (propertiesOrBean instanceof Map) {
            // a Properties too: values put as objects (an interceptor copies an Integer port as is) are kept
            for (Map.Entry<?, ?> e : ((Map<?, ?>) propertiesOrBean).entrySet()) {
                attrs.put(String.valueOf(e.getKey()), e.getValue());
            }
        } else if (null != propertiesOrBean) {
            readBean(propertiesOrBean, attrs);
        }
        this.attributes = Collections.unmodifiableMap(attrs);
    }

    private void readBean(Object source, Map<String, Object> attrs) {
        if (!configType.isInstance(source)) {
            throw new IllegalArgumentException(source.getClass().getName() + " is not a " + configType.getName());
        }
        for (Method m : configType.getMethods()) {
            String attr = NamedHandler.getBeanAttributeName(m.getName(), true);
            if (null == attr || m.getParameterTypes().length > 0) {
                continue;
            }
            try {
                Object value = m.invoke(source);
                if (null != value) {
                    attrs.put(attr, value);
                }
            } catch (IllegalAccessException e) {
                throw new IllegalArgumentException(e);
            } catch (InvocationTargetException e) {
                throw new IllegalArgumentException(e.getCause());
            }
        }
    }

    @Override
    public synchronized T getConfigBean() {
        if (null == bean) {
            bean = configType.cast(Proxy.newProxyInstance(configType.getClassLoader(), new Class<?>[] {configType},
                    new BeanHandler()));
        }
        return bean;
    }

    @Override
    public Configuration getConfiguration() {
        return this;
    }

    @Override
    public Collection<Class<?>> getConfigTypes() {
        return Collections.<Class<?>>singletonList(configType);
    }

    @Override
    public String getFileNamePath() {
        return fileNamePath;
    }

    @Override
    public void setFileNamePath(String path) {
        this.fileNamePath = path;
    }

    @Override
    public boolean isDefaultConfig() {
        return defaultConfig;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getInstanceId() {
        return instanceId;
    }

    @Override
    public Map<String, Object> getAttributes() {
        return attributes;
    }

    @Override
    public String getValueAsString(String attributeName) {
        Object value = attributes.get(attributeName);
        return null == value ? null : String.valueOf(value);
    }

    @Override
    public AttributeSchema getAttributeSchema() {
        // a config bean: typed by its class name, one attribute per getter
        AttributeSchemaBuilder sb = BasicAttributeSchema.builder().type(configType.getName())
                .entityClass(configType.getName());
        for (Method m : configType.getMethods()) {
            String attr = NamedHandler.getBeanAttributeName(m.getName(), true);
            if (null != attr && m.getParameterTypes().length == 0) {
                sb.addAttributeClass(attr, m.getReturnType())
                        .securitySensitive(m.isAnnotationPresent(SecuritySensitive.class));
            }
        }
        return sb.build();
    }

    @Override
    public String toString() {
        return name + "-" + instanceId + attributes;
    }

    /**
     * Answers getters from the attributes, else from their default values.
     */
    private class BeanHandler implements InvocationHandler {

        @Override
        public Object invoke(Object proxy, Method m, Object[] args) {
            if (m.getDeclaringClass() == Object.class) {
                if ("equals".equals(m.getName())) {
                    return proxy == args[0];
                } else if ("hashCode".equals(m.getName())) {
                    return System.identityHashCode(proxy);
                }
                return configType.getSimpleName() + ProviderConfigurationImpl.this.toString();
            }
            String attr = NamedHandler.getBeanAttributeName(m.getName(), true);
            Object value = attributes.get(null == attr ? m.getName() : attr);
            Class<?> rt = m.getReturnType();
            if (null == value) {
                DefaultValue dv = m.getAnnotation(DefaultValue.class);
                value = null == dv ? null : dv.value();
            }
            if (null == value) {
                return rt.isPrimitive() ? zeroOf(rt) : null;
            }
            if (rt.isPrimitive() ? !wrapperOf(rt).isInstance(value) : !rt.isInstance(value)) {
                value = ProviderHelper.getInstance().convert(String.valueOf(value), rt);
            }
            return value;
        }
    }

    private static Class<?> wrapperOf(Class<?> p) {
        return zeroOf(p).getClass();
    }

    private static Object zeroOf(Class<?> p) {
        return p == void.class ? null : java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(p, 1), 0);
    }
}
