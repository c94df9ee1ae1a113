package com.priraro.config.common;

import com.priraro.config.api.ConfiguredBy;
import com.priraro.config.spi.SystemProvider;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Named;

/**
 * Process-wide bootstrap environment: the service finder, system providers, values and class
 * resolver. It is set up before the kernel starts.
 */
public class Environment {

    /** Descriptor listing the services annotated with {@link ConfiguredBy}. */
    public static final String CONFIGURED_SERVICES = ConfiguredBy.class.getName();

    private static final Environment INSTANCE = new Environment();

    private ServiceFinder finder;
    private final Map<String, Object> values = new HashMap<String, Object>();
    private final Map<Class<?>, SystemProvider> providers = new HashMap<Class<?>, SystemProvider>();
    private final ClassResolver classResolver = new ConfigClassResolver();

    protected Environment() {
    }

    public static Environment getInstance() {
        return INSTANCE;
    }

    /** The finder set, or a {@link DefaultServiceFinder} when none was. */
    public synchronized ServiceFinder getServiceFinder() {
        if (null == finder) {
            finder = new DefaultServiceFinder();
        }
        return finder;
    }

    /**
     * @throws IllegalStateException when a finder is already in use
     */
    public synchronized void setServiceFinder(ServiceFinder finder) {
        if (null != this.finder) {
            throw new IllegalStateException("service finder already set");
        }
        this.finder = finder;
    }

    public synchronized Object getVal(String key) {
        return values.get(key);
    }

    public synchronized void putVal(String key, Object value) {
        values.put(key, value);
    }

    public synchronized <T extends SystemProvider> void setSystemProvider(Class<T> type, T provider) {
        providers.put(type, provider);
    }

    public synchronized <T extends SystemProvider> T getSystemProvider(Class<T> type, boolean warnIfMissing) {
        T provider = type.cast(providers.get(type));
        if (null == provider && warnIfMissing) {
            BasicProvider.LAZY.log.systemProviderMissing(type.getName());
        }
        return provider;
    }

    public ClassResolver getClassResolver() {
        return classResolver;
    }

    /** Kept for the command-line tool, which names its mode; nothing reads it. */
    public void setMode(String mode) {
    }

    /**
     * Resolves class names, and configuration names ("Security", "ConnectionService") to the
     * config-bean types of the services listed under {@link #CONFIGURED_SERVICES}.
     */
    private class ConfigClassResolver implements ClassResolver {

        @Override
        public Class<?> forName(String name) throws ClassNotFoundException {
            try {
                return Class.forName(name);
            } catch (ClassNotFoundException e) {
                Collection<Class<?>> configured = getServiceFinder().resolve(ServiceFinder.SERVICES_QUALIFIER, CONFIGURED_SERVICES);
                if (null != configured) {
                    for (Class<?> service : configured) {
                        ConfiguredBy cb = service.getAnnotation(ConfiguredBy.class);
                        if (null != cb && configName(cb.value()).equals(name)) {
                            return cb.value();
                        }
                    }
                }
                throw e;
            }
        }
    }

    /** The name of a config-bean type: its {@code @Named} value, else its simple name. */
    public static String configName(Class<?> configType) {
        Named named = configType.getAnnotation(Named.class);
        if (null != named && named.value().length() > 0) {
            return named.value();
        }
        return configType.getSimpleName();
    }
}
