package com.priraro.core;

import com.priraro.common.MVMap;
import com.priraro.common.PlatformException;
import com.priraro.common.PlatformRuntimeException;
import com.priraro.common.SimpleReferenceWriteable;
import com.priraro.common.api.Reference;
import com.priraro.config.api.ConfiguredBy;
import com.priraro.config.common.BasicProvider;
import com.priraro.config.common.ConfigPersister;
import com.priraro.config.common.Environment;
import com.priraro.config.common.ProviderConfigurationImpl;
import com.priraro.config.common.ServiceFinder;
import com.priraro.config.spi.ConfigurationInterceptor;
import com.priraro.config.spi.ConfiguredProviders;
import com.priraro.config.spi.DynamicConfigurationChangeHandler;
import com.priraro.config.spi.ProviderConfiguration;
import com.priraro.config.spi.ProviderServiceInstance;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The kernel's configuration registry. Stored configurations are loaded from the persister on
 * first use, through the {@link ConfigurationInterceptor}s; services {@link ConfiguredBy} a type
 * are those listed in the descriptor {@link Environment#CONFIGURED_SERVICES}.
 */
class ConfiguredProvidersImpl implements ConfiguredProviders {

    private final NanoServices services;
    private List<ProviderConfiguration<?>> configs;
    private final Map<String, List<Instance>> instances = new HashMap<String, List<Instance>>();

    ConfiguredProvidersImpl(NanoServices services) {
        this.services = services;
    }

    private synchronized List<ProviderConfiguration<?>> configs() {
        if (null == configs) {
            // Set before interceptors run, so a service they create sees the loaded list.
            configs = new ArrayList<ProviderConfiguration<?>>();
            ConfigPersister persister = getPersister();
            if (null != persister) {
                try {
                    configs.addAll(persister.loadAll());
                } catch (IOException e) {
                    BasicProvider.LAZY.log.configPersistenceFailed(e);
                }
                for (int i = 0; i < configs.size(); i++) {
                    configs.set(i, intercept(configs.get(i), false));
                }
            }
        }
        return configs;
    }

    /**
     * Runs the interceptors; stores the persisted form when asked to (or when persist is true).
     *
     * @return the runtime form
     */
    private ProviderConfiguration<?> intercept(ProviderConfiguration<?> pc, boolean persist) {
        SimpleReferenceWriteable<ProviderConfiguration<?>> runtimeRef = new SimpleReferenceWriteable<ProviderConfiguration<?>>(pc);
        SimpleReferenceWriteable<ProviderConfiguration<?>> persistRef = new SimpleReferenceWriteable<ProviderConfiguration<?>>(pc);
        SimpleReferenceWriteable<Boolean> persistFlag = new SimpleReferenceWriteable<Boolean>(persist);
        List<Reference<ConfigurationInterceptor>> list = services.lookup(ConfigurationInterceptor.class);
        new ChainImpl(list, 0).proceed(runtimeRef, persistRef, persistFlag, null);
        if (Boolean.TRUE.equals(persistFlag.get()) && null != getPersister()) {
            try {
                getPersister().store(persistRef.get());
            } catch (IOException e) {
                throw new PlatformRuntimeException(e);
            }
        }
        return runtimeRef.get();
    }

    @Override
    public <T> ProviderConfiguration<T> createProviderConfiguration(String name, String instanceId, Object propertiesOrBean,
                                                                    Class<T> configType) {
        return new ProviderConfigurationImpl<T>(name, instanceId, propertiesOrBean, configType, false);
    }

    @Override
    public <T> List<ProviderConfiguration<T>> getConfigurations(Class<T> configType) {
        return getConfigurations(null, configType);
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T> List<ProviderConfiguration<T>> getConfigurations(String name, Class<T> configType) {
        List<ProviderConfiguration<T>> result = new ArrayList<ProviderConfiguration<T>>();
        for (ProviderConfiguration<?> pc : configs()) {
            if (pc.getConfigTypes().contains(configType)
                    && (null == name || name.equals(pc.getConfiguration().getName()))) {
                result.add((ProviderConfiguration<T>) pc);
            }
        }
        return result;
    }

    @Override
    public List<?> addConfiguration(ProviderConfiguration<?> pc, boolean startServices) {
        return addConfiguration(pc, startServices, false, true);
    }

    @Override
    public List<?> addConfiguration(ProviderConfiguration<?> pc, boolean startServices, boolean persist, boolean register) {
        if (persist) {
            pc = intercept(pc, true);
        }
        synchronized (this) {
            replace(pc, pc);
        }
        List<Object> result = new ArrayList<Object>();
        if (startServices) {
            for (Class<?> type : configuredTypes(pc.getConfigTypes())) {
                result.add(start(type, pc, register));
            }
        }
        return result;
    }

    /** Starts the services of the configurations the persister holds, as the platform starts. */
    void startStored() {
        for (ProviderConfiguration<?> pc : new ArrayList<ProviderConfiguration<?>>(configs())) {
            for (Class<?> type : configuredTypes(pc.getConfigTypes())) {
                start(type, pc, true);
            }
        }
    }

    private NanoServices.Registration start(Class<?> type, ProviderConfiguration<?> pc, boolean register) {
        NanoServices.Registration reg = services.createConfigured(type, pc, register);
        synchronized (this) {
            addInstance(new Instance(reg, pc, register));
        }
        return reg;
    }

    /** Puts next in place of the configuration with current's name and instance id, or adds it. */
    private void replace(ProviderConfiguration<?> current, ProviderConfiguration<?> next) {
        List<ProviderConfiguration<?>> list = configs();
        for (int i = 0; i < list.size(); i++) {
            if (key(list.get(i)).equals(key(current))) {
                list.set(i, next);
                return;
            }
        }
        list.add(next);
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <T> boolean updateConfiguration(ProviderConfiguration<T> current, T newBean, boolean persist) {
        Class<T> type = (Class<T>) current.getConfigTypes().iterator().next();
        ProviderConfiguration<T> next = createProviderConfiguration(current.getConfiguration().getName(),
                current.getConfiguration().getInstanceId(), newBean, type);
        next.setFileNamePath(current.getFileNamePath());
        List<Instance> live;
        synchronized (this) {
            List<Instance> list = instances.remove(key(current));
            live = null == list ? new ArrayList<Instance>() : list;
        }
        MVMap<ProviderConfiguration<?>, Object> map = new MVMap<ProviderConfiguration<?>, Object>();
        for (Instance i : live) {
            map.add(current, i.getServiceInstance());
        }
        Set<Object> closed = new HashSet<Object>();
        List<DynamicConfigurationChangeHandler> prepared = new ArrayList<DynamicConfigurationChangeHandler>();
        try {
            for (Instance i : live) {
                if (i.getServiceInstance() instanceof DynamicConfigurationChangeHandler) {
                    DynamicConfigurationChangeHandler h = (DynamicConfigurationChangeHandler) i.getServiceInstance();
                    prepared.add(h);
                    h.prepare(next, map, closed);
                }
            }
            for (DynamicConfigurationChangeHandler h : prepared) {
                h.commit(next, map, closed);
            }
        } catch (PlatformException | RuntimeException e) {
            rollback(prepared, next, map, closed, live, current);
            return false;
        }
        ProviderConfiguration<?> runtime = persist ? intercept(next, true) : next;
        synchronized (this) {
            replace(current, runtime);
        }
        for (Instance i : live) {
            if (i.getServiceInstance() instanceof DynamicConfigurationChangeHandler) {
                synchronized (this) {
                    addInstance(new Instance(i.reg, runtime, i.registered));
                }
            } else {
                // A service that cannot take the change is replaced by one built from it.
                i.reg.release();
                start(i.reg.getType(), runtime, i.registered);
            }
        }
        return true;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void rollback(List<DynamicConfigurationChangeHandler> prepared, ProviderConfiguration<?> next,
                          MVMap<ProviderConfiguration<?>, Object> map, Set<Object> closed, List<Instance> live,
                          ProviderConfiguration<?> current) {
        for (DynamicConfigurationChangeHandler h : prepared) {
            try {
                h.rollback(next, map, closed);
            } catch (PlatformException e) {
                BasicProvider.LAZY.log.configPersistenceFailed(e);
            }
        }
        synchronized (this) {
            instances.put(key(current), live);
        }
    }

    private void addInstance(Instance i) {
        List<Instance> list = instances.get(key(i.pc));
        if (null == list) {
            list = new ArrayList<Instance>();
            instances.put(key(i.pc), list);
        }
        list.add(i);
    }

    @Override
    public synchronized List<ProviderServiceInstance<?>> getConfiguredBy(ProviderConfiguration<?> pc) {
        List<Instance> list = instances.get(key(pc));
        return null == list ? new ArrayList<ProviderServiceInstance<?>>() : new ArrayList<ProviderServiceInstance<?>>(list);
    }

    @Override
    public ConfigPersister getPersister() {
        ConfigPersister p = Environment.getInstance().getSystemProvider(ConfigPersister.class, false);
        return null != p ? p : services.lookupFirst(ConfigPersister.class);
    }

    /** The first configuration of the service's {@link ConfiguredBy} type, else its defaults. */
    ProviderConfiguration<?> configurationFor(Class<?> serviceType) {
        ConfiguredBy cb = serviceType.getAnnotation(ConfiguredBy.class);
        List<? extends ProviderConfiguration<?>> list = getConfigurations(cb.value());
        if (!list.isEmpty()) {
            return list.get(0);
        }
        Object source = Void.class == cb.defaultConfig() ? null : NanoServices.newInstance(cb.defaultConfig());
        return defaults(cb.value(), source);
    }

    /** The bean of the first configuration of the type, else of its defaults. */
    Object beanFor(Class<?> configType) {
        List<? extends ProviderConfiguration<?>> list = getConfigurations(configType);
        return (list.isEmpty() ? defaults(configType, null) : list.get(0)).getConfigBean();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private ProviderConfiguration<?> defaults(Class<?> configType, Object source) {
        return new ProviderConfigurationImpl(Environment.configName(configType), null, source, configType, true);
    }

    private static List<Class<?>> configuredTypes(Collection<Class<?>> configTypes) {
        List<Class<?>> result = new ArrayList<Class<?>>();
        Collection<Class<?>> listed = Environment.getInstance().getServiceFinder()
                .resolve(ServiceFinder.SERVICES_QUALIFIER, Environment.CONFIGURED_SERVICES);
        if (null != listed) {
            for (Class<?> c : listed) {
                ConfiguredBy cb = c.getAnnotation(ConfiguredBy.class);
                if (null != cb && configTypes.contains(cb.value())) {
                    result.add(c);
                }
            }
        }
        return result;
    }

    private static String key(ProviderConfiguration<?> pc) {
        return pc.getConfiguration().getName() + "\u0000" + pc.getConfiguration().getInstanceId();
    }

    /**
     * A service built for a configuration.
     */
    private static final class Instance implements ProviderServiceInstance<Object> {
        final NanoServices.Registration reg;
        final ProviderConfiguration<?> pc;
        final boolean registered;

        Instance(NanoServices.Registration reg, ProviderConfiguration<?> pc, boolean registered) {
            this.reg = reg;
            this.pc = pc;
            this.registered = registered;
        }

        @Override
        public Object getServiceInstance() {
            return reg.current();
        }

        @Override
        public ProviderConfiguration<?> getProviderConfiguration() {
            return pc;
        }
    }

    /**
     * Calls the interceptors in rank order.
     */
    private static final class ChainImpl implements ConfigurationInterceptor.Chain {
        private final List<Reference<ConfigurationInterceptor>> list;
        private final int index;

        ChainImpl(List<Reference<ConfigurationInterceptor>> list, int index) {
            this.list = list;
            this.index = index;
        }

        @Override
        public void proceed(SimpleReferenceWriteable<ProviderConfiguration<?>> runtimePcRef,
                            SimpleReferenceWriteable<ProviderConfiguration<?>> persistPcRef,
                            SimpleReferenceWriteable<Boolean> persistCfgRef, ConfigurationInterceptor.Chain chain) {
            if (index >= list.size()) {
                return;
            }
            ChainImpl next = new ChainImpl(list, index + 1);
            ConfigurationInterceptor ci = list.get(index).get();
            if (null == ci) {
                next.proceed(runtimePcRef, persistPcRef, persistCfgRef, next);
            } else {
                ci.intercept(runtimePcRef, persistPcRef, persistCfgRef, next);
            }
        }
    }
}
