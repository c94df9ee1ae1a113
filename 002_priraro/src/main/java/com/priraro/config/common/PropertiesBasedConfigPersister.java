package com.priraro.config.common;

import com.priraro.common.PlatformRuntimeException;
import com.priraro.common.SimpleReferenceWriteable;
import com.priraro.config.spi.ConfiguredProviders;
import com.priraro.config.spi.ProviderConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Builds configurations from properties: a ".cproperties" file named "name-instanceId", or a
 * bucket of stored values.
 */
public class PropertiesBasedConfigPersister {

    public static final String EXTENSION = ".cproperties";

    private final ConfiguredProviders providers;
    private final ClassResolver resolver;

    /**
     * @param providers builds the configurations; null to build them directly
     * @param resolver  resolves configuration names to config-bean types
     */
    public PropertiesBasedConfigPersister(ConfiguredProviders providers, ClassResolver resolver) {
        this.providers = providers;
        this.resolver = resolver;
    }

    /**
     * @return the configuration in the resource, or null when no config type has its name
     */
    public ProviderConfiguration<?> pcOf(ConfigResource resource) {
        String fileName = resource.getName();
        String bucket = fileName.endsWith(EXTENSION) ? fileName.substring(0, fileName.length() - EXTENSION.length()) : fileName;
        SimpleReferenceWriteable<String> keyRef = new SimpleReferenceWriteable<String>();
        SimpleReferenceWriteable<String> nameRef = new SimpleReferenceWriteable<String>();
        SimpleReferenceWriteable<String> instanceRef = new SimpleReferenceWriteable<String>();
        parse(bucket, keyRef, nameRef, instanceRef);
        if (null == typeOf(keyRef.get())) {
            return null;
        }
        Properties props = new Properties();
        try {
            InputStream is = resource.openStream();
            try {
                props.load(is);
            } finally {
                is.close();
            }
        } catch (IOException e) {
            throw new PlatformRuntimeException(e);
        }
        ProviderConfiguration<?> pc = pcOf(props, keyRef.get(), nameRef, instanceRef.get());
        pc.setFileNamePath(fileName);
        return pc;
    }

    /**
     * @param key        the configuration name the config type is resolved from
     * @param nameRef    holds the configuration name
     * @param instanceId the instance id
     * @throws PlatformRuntimeException when no config type has the key's name
     */
    public ProviderConfiguration<?> pcOf(Properties props, String key, SimpleReferenceWriteable<String> nameRef,
                                         String instanceId) {
        Class<?> type = typeOf(key);
        if (null == type) {
            throw new PlatformRuntimeException("no configuration type named " + key);
        }
        String name = null == nameRef.get() ? key : nameRef.get();
        if (null != providers) {
            return providers.createProviderConfiguration(name, instanceId, props, type);
        }
        return new ProviderConfigurationImpl<Object>(name, instanceId, props, (Class<Object>) type, false);
    }

    /**
     * Splits "name-instanceId" at its last '-'; without one the whole text is the name and the
     * instance id is null. The key is the name.
     */
    public void parse(String bucket, SimpleReferenceWriteable<String> keyRef, SimpleReferenceWriteable<String> nameRef,
                      SimpleReferenceWriteable<String> instanceRef) {
        int dash = bucket.lastIndexOf('-');
        String name = dash < 0 ? bucket : bucket.substring(0, dash);
        keyRef.set(name);
        nameRef.set(name);
        instanceRef.set(dash < 0 ? null : bucket.substring(dash + 1));
    }

    private Class<?> typeOf(String name) {
        try {
            return resolver.forName(name);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }
}
