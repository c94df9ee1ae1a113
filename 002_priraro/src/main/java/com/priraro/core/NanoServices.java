package com.priraro.core;

import com.priraro.common.PlatformRuntimeException;
import com.priraro.common.SimpleReferenceWriteable;
import com.priraro.common.api.NamedAliased;
import com.priraro.common.api.Reference;
import com.priraro.common.api.Releaseable;
import com.priraro.config.api.ConfigBean;
import com.priraro.config.api.ConfiguredBy;
import com.priraro.config.common.Environment;
import com.priraro.config.common.ProviderHelper;
import com.priraro.config.common.ServiceFinder;
import com.priraro.config.spi.ConfiguredProviders;
import com.priraro.config.spi.ProviderConfiguration;
import com.priraro.core.api.Injector;
import com.priraro.core.api.PostConstruct;
import com.priraro.core.api.PostStarted;
import com.priraro.core.api.PreDestroy;
import com.priraro.core.api.ServiceInfo;
import com.priraro.core.api.ServiceInfoProvider;
import com.priraro.core.api.Services;
import com.priraro.core.api.ServicesWriteable;
import com.priraro.core.inject.InjectionPoint;
import com.priraro.core.inject.InjectionPointFactory;
import com.priraro.inject.AvailabilityConstraint;
import com.priraro.inject.AvailabilityFilter;
import com.priraro.inject.Contract;
import com.priraro.inject.ContextualDependency;
import com.priraro.inject.ContextualProvider;
import com.priraro.inject.Dynamic;
import com.priraro.inject.ExternalContracts;
import com.priraro.inject.NamedAlias;
import com.priraro.inject.Optional;
import com.priraro.inject.ServiceRank;

import java.lang.annotation.Annotation;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Singleton;

/**
 * The service registry. Services come from explicit registrations and from the descriptors the
 * Environment's {@link ServiceFinder} resolves, lazily per contract. Candidates of a contract are
 * filtered by {@link AvailabilityConstraint} and ordered by rank, higher first. A candidate that is
 * a {@link Provider} of another type serves through it ({@link ContextualProvider}s are asked with
 * the dependency, null meaning not served).
 */
public class NanoServices implements ServicesWriteable, ServiceInfoProvider, Injector {

    private static volatile NanoServices globalInstance;

    private final List<Registration> registrations = new ArrayList<Registration>();
    private final Map<Class<?>, Registration> discovered = new HashMap<Class<?>, Registration>();
    private final Set<String> resolvedContracts = new HashSet<String>();
    private final Set<Class<?>> configuredTypes = new HashSet<Class<?>>();
    private final Map<Class<?>, AvailabilityFilter> filters = new HashMap<Class<?>, AvailabilityFilter>();
    /** Service instances the kernel made, in creation order. */
    private final List<Object> created = new ArrayList<Object>();
    private final ConfiguredProvidersImpl configuredProviders;
    private Map<Class<?>, Reference<?>> factories;
    private boolean loadingFactories;
    private volatile boolean started;
    private boolean stopped;

    NanoServices() {
        register(this, null, null, namesOf(Services.class, ServicesWriteable.class, ServiceInfoProvider.class,
                Injector.class), null, true, null, false, null);
        configuredProviders = new ConfiguredProvidersImpl(this);
        register(configuredProviders, null, null, namesOf(ConfiguredProviders.class), null, true, null, false, null);
    }

    /** The running registry, or null when the platform is not started. */
    public static NanoServices getGlobalInstance() {
        return globalInstance;
    }

    static void setGlobalInstance(NanoServices services) {
        globalInstance = services;
    }

    // ---- registration

    @Override
    public Reference<?> register(Object service) {
        return register(service, null, null, null, null, true, null, false, null);
    }

    /** Registers under the given contract class names, or the instance's own when null. */
    public Reference<?> register(Object service, Set<String> contractNames, boolean active) {
        return register(service, null, null, contractNames, null, active, null, false, null);
    }

    public Reference<?> register(Object service, List<String> aliases, List<String> contractNames, boolean active,
                                 Set<String> qualifiers) {
        return register(service, null, aliases, null == contractNames ? null : new LinkedHashSet<String>(contractNames),
                qualifiers, active, null, false, null);
    }

    @Override
    public Reference<?> register(Object service, String name, List<String> aliases, Set<String> contractNames,
                                 Set<String> qualifiers, boolean active, Integer rank, boolean weak, Boolean remote) {
        Class<?> type = service.getClass();
        Set<String> contracts = new LinkedHashSet<String>();
        if (null == contractNames) {
            contracts.addAll(contractsOf(type));
        } else {
            contracts.addAll(contractNames);
        }
        contracts.add(type.getName());
        synchronized (this) {
            if (weak) {
                // A weak registration whose instance is gone is handed over to the new instance.
                for (Registration r : registrations) {
                    if (null != r.weak && !r.released && null == r.weak.get() && r.contracts.equals(contracts)) {
                        r.weak = new WeakReference<Object>(service);
                        r.active = active;
                        return r;
                    }
                }
            }
            Registration r = new Registration(type, false, name, aliases, rank);
            r.contracts.addAll(contracts);
            r.active = active;
            if (weak) {
                r.weak = new WeakReference<Object>(service);
            } else {
                r.instance = service;
            }
            registrations.add(r);
            return r;
        }
    }

    @Override
    public Releaseable getRegisteredService(Reference<?> registration) {
        return registrationOf(registration);
    }

    @Override
    public ServiceInfo getServiceInfo(Reference<?> registration) {
        return registrationOf(registration);
    }

    private Registration registrationOf(Reference<?> ref) {
        if (ref instanceof Registration) {
            return (Registration) ref;
        } else if (ref instanceof InstanceRef) {
            return ((InstanceRef) ref).reg;
        } else if (ref instanceof LazyRef) {
            return registrationOf(((LazyRef) ref).resolve());
        } else if (null != ref) {
            Object value = ref.get();
            synchronized (this) {
                for (Registration r : registrations) {
                    if (null != value && !r.released && value == r.current()) {
                        return r;
                    }
                }
            }
        }
        return null;
    }

    synchronized void unregister(Registration r) {
        r.released = true;
        registrations.remove(r);
    }

    // ---- lookup

    @Override
    public Object lookup(String contractName, String nameOrAlias) {
        return lookup(classOf(contractName), nameOrAlias);
    }

    /** The best instance, narrowed by name or alias; throws when nothing matches. */
    @SuppressWarnings("unchecked")
    public <T> T lookup(Class<T> contract, String nameOrAlias) {
        Reference<?> r = first(contract, null, nameOrAlias, null, true);
        if (null == r) {
            throw wasExpectedToBeFound(contract.getName(), null, nameOrAlias, null);
        }
        return (T) r.get();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> Reference<T> lookup(Class<T> contract, String name, boolean required) {
        return (Reference<T>) required(contract, name, first(contract, null, name, null, false), required);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> Reference<T> lookup(Class<T> contract, String name, String alias, boolean required) {
        List<String> preferred = null == alias ? null : Collections.singletonList(alias);
        return (Reference<T>) required(contract, name, first(contract, null, name, preferred, false), required);
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <T> List<Reference<T>> lookup(Class<T> contract) {
        return new ArrayList<Reference<T>>((List) find(contract, null, null));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T lookupFirst(Class<T> contract) {
        Reference<?> r = first(contract, null, null, null, true);
        return null == r ? null : (T) r.get();
    }

    /** A reference to the best service; with required true a missing one throws, else gives null. */
    @SuppressWarnings("unchecked")
    public <T> Reference<T> lookupFirst(Class<T> contract, boolean required) {
        return (Reference<T>) required(contract, null, first(contract, null, null, null, false), required);
    }

    /** The best instance with the name, or preferably the alias; null when none. */
    @SuppressWarnings("unchecked")
    public <T> T lookupFirst(Class<T> contract, String name, String alias) {
        List<String> preferred = null == alias ? null : Collections.singletonList(alias);
        Reference<?> r = first(contract, null, name, preferred, true);
        return null == r ? null : (T) r.get();
    }

    private Reference<?> required(Class<?> contract, String name, Reference<?> r, boolean required) {
        if (null == r && required) {
            throw wasExpectedToBeFound(contract.getName(), null, name, null);
        }
        return r;
    }

    @Override
    public RuntimeException wasExpectedToBeFound(String contractName, Set<String> qualifiers, String name,
                                                 Throwable cause) {
        StringBuilder sb = new StringBuilder("Expected to find a service of contract ").append(contractName);
        if (null != name) {
            sb.append(" named '").append(name).append('\'');
        }
        if (null != qualifiers && !qualifiers.isEmpty()) {
            sb.append(" qualified by ").append(qualifiers);
        }
        return new PlatformRuntimeException(sb.toString(), cause);
    }

    /**
     * The first candidate reference, trying the preferred names in order and then the name; with
     * needInstance only one whose value is not null.
     */
    Reference<?> first(Class<?> contract, Type generic, String name, List<String> preferred, boolean needInstance) {
        List<String> names = new ArrayList<String>();
        if (null != preferred) {
            names.addAll(preferred);
        }
        if (null != name || names.isEmpty()) {
            names.add(name);
        }
        for (String n : names) {
            for (Reference<?> r : find(contract, generic, n)) {
                if (!needInstance || null != r.get()) {
                    return r;
                }
            }
        }
        return null;
    }

    /** All candidate references for the contract and name, best first. */
    List<Reference<?>> find(Class<?> contract, Type generic, String name) {
        List<Reference<?>> result = new ArrayList<Reference<?>>();
        for (Registration r : candidates(contract)) {
            if (!contract.isAssignableFrom(r.type) && Provider.class.isAssignableFrom(r.type)) {
                addProvided(result, r, contract, generic, name);
            } else if (r.matchesName(name)) {
                result.add(r.singleton ? r : new InstanceRef(r));
            }
        }
        if (result.isEmpty() && contract.isInterface()) {
            // Contextual providers of a super-interface that they list as a supported target.
            for (Class<?> s : superInterfaces(contract)) {
                for (Registration r : candidates(s)) {
                    if (ContextualProvider.class.isAssignableFrom(r.type)
                            && (ProviderHelper.getInstance().supportedTargetsOf(r.type).contains(s)
                            || s == providedType(r.type))) {
                        addProvided(result, r, contract, generic, name);
                    }
                }
            }
        }
        return result;
    }

    private void addProvided(List<Reference<?>> result, Registration r, Class<?> contract, Type generic, String name) {
        // A named provider (e.g. the "multi" pool) is asked only under its name.
        if (r.hasNames() && (null == name || name.length() == 0 || !r.matchesName(name))) {
            return;
        }
        Object provider = r.get();
        if (provider instanceof ContextualProvider) {
            Reference<?> ref = ((ContextualProvider<?>) provider).getProvider(new Dependency(contract, generic, name));
            if (null != ref) {
                result.add(ref);
            }
        } else if (provider instanceof Provider) {
            result.add(new ProviderRef((Provider<?>) provider, contract));
        }
    }

    private List<Registration> candidates(Class<?> contract) {
        String cn = contract.getName();
        boolean byClass = !contract.isInterface() && contract != Object.class;
        List<Registration> result = new ArrayList<Registration>();
        synchronized (this) {
            discover(cn);
            if (byClass) {
                // A class is served by what is listed under its contracts or its superclasses.
                for (String c : contractsOf(contract)) {
                    discover(c);
                }
                for (Class<?> s = contract.getSuperclass(); null != s && !isPlatformClass(s); s = s.getSuperclass()) {
                    discover(s.getName());
                }
            }
            for (Registration r : registrations) {
                if ((r.contracts.contains(cn) || (byClass && contract.isAssignableFrom(r.type)))
                        && !(r.discovered && configuredTypes.contains(r.type)) && isAvailable(r, contract)) {
                    result.add(r);
                }
            }
        }
        // Outside the lock: reading the configurations may run interceptors that look up services.
        for (Iterator<Registration> it = result.iterator(); it.hasNext();) {
            Registration r = it.next();
            if (r.discovered && unconfigured(r.type)) {
                it.remove();
            }
        }
        if (!Environment.getInstance().getServiceFinder().isOrderingHandled()) {
            Collections.sort(result, new Comparator<Registration>() {
                @Override
                public int compare(Registration a, Registration b) {
                    return b.rank - a.rank;
                }
            });
        }
        return result;
    }

    private void discover(String contractName) {
        if (stopped || !resolvedContracts.add(contractName)) {
            return;
        }
        Collection<Class<?>> classes = Environment.getInstance().getServiceFinder()
                .resolve(ServiceFinder.SERVICES_QUALIFIER, contractName);
        if (null == classes) {
            return;
        }
        for (Class<?> c : classes) {
            if (c.isInterface() || Modifier.isAbstract(c.getModifiers()) || c.isAnnotationPresent(Dynamic.class)) {
                continue;
            }
            Registration r = discovered.get(c);
            if (null == r) {
                r = new Registration(c, true, null, null, null);
                r.contracts.add(c.getName());
                discovered.put(c, r);
                registrations.add(r);
            }
            r.contracts.add(contractName);
        }
    }

    /** A listed {@link ConfiguredBy} service without stored configuration or default one is not made. */
    private boolean unconfigured(Class<?> type) {
        ConfiguredBy cb = type.getAnnotation(ConfiguredBy.class);
        return null != cb && Void.class == cb.defaultConfig()
                && configuredProviders.getConfigurations(cb.value()).isEmpty();
    }

    /** A service whose filter's classes this class path lacks (e.g. Android's on a server) is unavailable. */
    private boolean isAvailable(Registration r, Class<?> contract) {
        AvailabilityConstraint ac = r.type.getAnnotation(AvailabilityConstraint.class);
        if (null == ac) {
            return true;
        }
        AvailabilityFilter filter = filters.get(ac.value());
        try {
            if (null == filter) {
                filter = newInstance(ac.value());
                filters.put(ac.value(), filter);
            }
            return filter.isAllowed(contract);
        } catch (LinkageError e) {
            return false;
        }
    }

    // ---- creation and injection

    @Override
    public void initialize(Object instance) {
        injectMembers(instance, null);
        afterInjection(instance);
    }

    @Override
    public void inject(Object target) {
        initialize(target);
    }

    @Override
    public <T> T inject(T instance, Reference<?> registration, Class<T> type) {
        if (null == instance) {
            return construct(type, null);
        }
        initialize(instance);
        return instance;
    }

    /** Builds an instance through its {@code @Inject} (or no-argument) constructor and injects it. */
    public <T> T createAndInitialize(Class<T> implClass) {
        return construct(implClass, null);
    }

    Object create(Registration r) {
        Object o = construct(r.type, null);
        if (r.singleton) {
            synchronized (this) {
                created.add(o);
            }
        }
        return o;
    }

    /** Builds a service for the configuration and registers it under its own contracts. */
    Registration createConfigured(Class<?> type, ProviderConfiguration<?> pc, boolean register) {
        Object o;
        synchronized (this) {
            // Looked up while starting, before the stored configurations: the one built (from the first) is kept.
            Registration d = discovered.get(type);
            o = started || null == d ? null : d.instance;
            if (null != o) {
                discovered.remove(type);
            }
            // Before it is built, so that its injection sees no listed instance of its own type.
            if (register) {
                configuredTypes.add(type);
            }
        }
        if (null == o) {
            o = construct(type, pc);
            synchronized (this) {
                created.add(o);
            }
        }
        if (!register) {
            Registration r = new Registration(type, false, null, null, null);
            r.instance = o;
            return r;
        }
        // Found by its configuration's name too, after the aliases of its class.
        NamedAlias na = type.getAnnotation(NamedAlias.class);
        List<String> aliases = new ArrayList<String>(null == na ? Collections.<String>emptyList() : Arrays.asList(na.value()));
        aliases.add(pc.getConfiguration().getName());
        return (Registration) register(o, null, aliases, null, null, true, null, false, null);
    }

    private <T> T construct(Class<T> type, ProviderConfiguration<?> pc) {
        if (null == pc && type.isAnnotationPresent(ConfiguredBy.class)) {
            pc = configuredProviders.configurationFor(type);
        }
        Constructor<?> ctor = constructorOf(type);
        Type[] params = ctor.getGenericParameterTypes();
        Class<?>[] raw = ctor.getParameterTypes();
        Annotation[][] annos = ctor.getParameterAnnotations();
        // Inner-class constructors may report fewer generic types than parameters.
        int offset = raw.length - params.length;
        Object[] args = new Object[raw.length];
        for (int i = 0; i < raw.length; i++) {
            Type generic = i < offset ? raw[i] : params[i - offset];
            InjectionPoint ip = point(new SimpleReferenceWriteable<Object>(), ctor, type.getName() + "#<init>[" + i + "]",
                    raw[i], generic, annos[i]);
            args[i] = valueFor(ip, pc);
        }
        T obj;
        try {
            ctor.setAccessible(true);
            obj = type.cast(ctor.newInstance(args));
        } catch (InvocationTargetException e) {
            throw new PlatformRuntimeException("unable to create " + type.getName(), e.getCause());
        } catch (Exception e) {
            throw new PlatformRuntimeException("unable to create " + type.getName(), e);
        }
        injectMembers(obj, pc);
        afterInjection(obj);
        return obj;
    }

    private void afterInjection(Object obj) {
        if (obj instanceof PostConstruct) {
            ((PostConstruct) obj).postConstruct();
        }
        if (started && obj instanceof PostStarted && obj != this) {
            ((PostStarted) obj).postStarted();
        }
    }

    /** The {@code @Inject} constructor taking most parameters, else the no-argument one. */
    private static Constructor<?> constructorOf(Class<?> type) {
        Constructor<?>[] all = type.getDeclaredConstructors();
        Constructor<?> best = null;
        for (Constructor<?> c : all) {
            if (c.isAnnotationPresent(Inject.class)
                    && (null == best || c.getParameterTypes().length > best.getParameterTypes().length)) {
                best = c;
            }
        }
        if (null != best) {
            return best;
        }
        if (1 == all.length && type.isAnnotationPresent(ConfiguredBy.class)) {
            // A configured service may take its configuration in its only constructor.
            return all[0];
        }
        try {
            return type.getDeclaredConstructor();
        } catch (NoSuchMethodException e) {
            throw new PlatformRuntimeException("no @Inject or no-argument constructor in " + type.getName());
        }
    }

    private void injectMembers(Object obj, ProviderConfiguration<?> pc) {
        SimpleReferenceWriteable<Object> self = new SimpleReferenceWriteable<Object>(obj);
        List<Class<?>> hierarchy = new ArrayList<Class<?>>();
        for (Class<?> c = obj.getClass(); null != c && !isPlatformClass(c); c = c.getSuperclass()) {
            hierarchy.add(0, c);
        }
        for (Class<?> c : hierarchy) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())) {
                    continue;
                }
                InjectionPoint ip = point(self, f, c.getName() + "#" + f.getName(), f.getType(), f.getGenericType(),
                        f.getAnnotations());
                inject(ip, f.isAnnotationPresent(Inject.class), pc);
            }
            for (Method m : c.getDeclaredMethods()) {
                if (Modifier.isStatic(m.getModifiers())) {
                    continue;
                }
                Class<?>[] types = m.getParameterTypes();
                boolean isInject = m.isAnnotationPresent(Inject.class);
                if (1 == types.length) {
                    InjectionPoint ip = point(self, m, c.getName() + "#" + m.getName(), types[0],
                            m.getGenericParameterTypes()[0], merge(m.getAnnotations(), m.getParameterAnnotations()[0]));
                    inject(ip, isInject, pc);
                } else if (isInject) {
                    invokeInject(obj, m, pc);
                }
            }
        }
    }

    private void inject(InjectionPoint ip, boolean isInject, ProviderConfiguration<?> pc) {
        if (ip.getClass() != InjectionPoint.class) {
            // Made by an InjectionPointFactory.
            Exception e = ip.injectFrom(this, null, null);
            if (null != e) {
                throw new PlatformRuntimeException("unable to inject " + ip, e);
            }
        } else if (isInject) {
            Object value = valueFor(ip, pc);
            if (null != value) {
                ip.inject(value);
            }
        }
    }

    private void invokeInject(Object obj, Method m, ProviderConfiguration<?> pc) {
        Class<?>[] raw = m.getParameterTypes();
        Type[] generic = m.getGenericParameterTypes();
        Annotation[][] annos = m.getParameterAnnotations();
        Object[] args = new Object[raw.length];
        for (int i = 0; i < raw.length; i++) {
            args[i] = valueFor(point(new SimpleReferenceWriteable<Object>(obj), m, m.getName() + "[" + i + "]", raw[i],
                    generic[i], merge(m.getAnnotations(), annos[i])), pc);
        }
        try {
            m.setAccessible(true);
            m.invoke(obj, args);
        } catch (InvocationTargetException e) {
            throw new PlatformRuntimeException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new PlatformRuntimeException(e);
        }
    }

    /** The point for a target: from the factory serving one of its annotations, else a plain one. */
    private InjectionPoint point(SimpleReferenceWriteable<?> self, Object target, String desc, Class<?> type,
                                 Type generic, Annotation[] annos) {
        Named named = find(Named.class, annos);
        NamedAlias alias = find(NamedAlias.class, annos);
        String name = null == named ? null : named.value();
        List<String> preferred = null == alias ? null : Arrays.asList(alias.value());
        boolean optional = null != find(Optional.class, annos);
        if (null != self.get()) {
            for (Annotation a : annos) {
                Reference<?> fr = factories().get(a.annotationType());
                if (null != fr && null != fr.get()) {
                    InjectionPoint ip = ((InjectionPointFactory) fr.get()).create(self, target, desc, type, generic,
                            null, name, preferred, optional, null);
                    if (null != ip) {
                        return ip;
                    }
                }
            }
        }
        return new InjectionPoint(self, target, desc, type, generic, null, name, preferred, optional, null);
    }

    private synchronized Map<Class<?>, Reference<?>> factories() {
        if (null == factories && !loadingFactories) {
            loadingFactories = true;
            try {
                Map<Class<?>, Reference<?>> map = new HashMap<Class<?>, Reference<?>>();
                for (Reference<?> r : find(InjectionPointFactory.class, null, null)) {
                    for (Class<?> t : ProviderHelper.getInstance().supportedTargetsOf(r.getType())) {
                        if (!map.containsKey(t)) {
                            map.put(t, r);
                        }
                    }
                }
                factories = map;
            } finally {
                loadingFactories = false;
            }
        }
        return null == factories ? Collections.<Class<?>, Reference<?>>emptyMap() : factories;
    }

    /** The value for a plain injection point. */
    Object valueFor(InjectionPoint ip, ProviderConfiguration<?> pc) {
        Class<?> c = InjectionPoint.rawType(ip.getContractNeeded());
        Type g = null == ip.getGenericContractNeeded() ? c : ip.getGenericContractNeeded();
        if (null != pc) {
            if (c == ProviderConfiguration.class) {
                return pc;
            }
            if (pc.getConfigTypes().contains(c)) {
                return pc.getConfigBean();
            }
        }
        Object value;
        if (c.isAnnotationPresent(ConfigBean.class)) {
            value = configuredProviders.beanFor(c);
        } else if (c == Reference.class) {
            LazyRef ref = new LazyRef(typeArg(g), ip.getName(), ip.getNamePreferred());
            value = (ip.isOptional() && null == ref.resolve()) ? null : ref;
        } else if (c == Provider.class) {
            final LazyRef ref = new LazyRef(typeArg(g), ip.getName(), ip.getNamePreferred());
            value = new Provider<Object>() {
                @Override
                public Object get() {
                    return ref.get();
                }
            };
        } else if (c == List.class || c == Collection.class) {
            Type element = typeArg(g);
            List<Object> list = new ArrayList<Object>();
            if (InjectionPoint.rawType(element) == Reference.class) {
                // live: services registered later (e.g. listeners) are seen as well
                final Type eg = typeArg(element);
                final String en = ip.getName();
                list = new AbstractList<Object>() {
                    @Override
                    public Object get(int i) {
                        return find(InjectionPoint.rawType(eg), eg, en).get(i);
                    }

                    @Override
                    public int size() {
                        return find(InjectionPoint.rawType(eg), eg, en).size();
                    }

                    @Override
                    public Iterator<Object> iterator() {
                        return new ArrayList<Object>(find(InjectionPoint.rawType(eg), eg, en)).iterator();
                    }
                };
            } else {
                for (Reference<?> r : find(InjectionPoint.rawType(element), element, ip.getName())) {
                    if (null != r.get()) {
                        list.add(r.get());
                    }
                }
            }
            value = list;
        } else {
            Reference<?> r;
            try {
                r = first(c, g, ip.getName(), ip.getNamePreferred(), true);
            } catch (PlatformRuntimeException e) {
                if (!ip.isOptional()) {
                    throw e;
                }
                // An optional service that cannot be built (e.g. an encryptor with no key) is absent.
                r = null;
            }
            value = null == r ? null : r.get();
        }
        if (null == value && !ip.isOptional()) {
            throw wasExpectedToBeFound(c.getName(), ip.getQualifiersNeeded(), ip.getName(), null);
        }
        return value;
    }

    // ---- lifecycle

    /** Creates the {@link PostStarted} services and calls them, with those already created. */
    void started() {
        configuredProviders.startStored();
        Map<Object, Boolean> called = new IdentityHashMap<Object, Boolean>();
        for (Reference<?> r : find(PostStarted.class, null, null)) {
            Object o = r.get();
            if (null != o && o != this) {
                called.put(o, Boolean.TRUE);
                ((PostStarted) o).postStarted();
            }
        }
        List<Object> snapshot;
        synchronized (this) {
            // Set first: a service made while the others are called is called as it is made.
            started = true;
            snapshot = new ArrayList<Object>(created);
        }
        for (Object o : snapshot) {
            if (o instanceof PostStarted && !called.containsKey(o)) {
                called.put(o, Boolean.TRUE);
                ((PostStarted) o).postStarted();
            }
        }
    }

    /** Calls {@link PreDestroy} on the created services, newest first, and drops every registration. */
    void shutdown() {
        List<Object> snapshot;
        synchronized (this) {
            snapshot = new ArrayList<Object>(created);
            created.clear();
            for (Registration r : registrations) {
                r.released = true;
            }
            registrations.clear();
            discovered.clear();
            resolvedContracts.clear();
            started = false;
            stopped = true;
        }
        Collections.reverse(snapshot);
        for (Object o : snapshot) {
            if (o instanceof PreDestroy) {
                ((PreDestroy) o).preDestroy();
            }
        }
    }

    // ---- helpers

    private static boolean isPlatformClass(Class<?> c) {
        String n = c.getName();
        return c == Object.class || n.startsWith("java.") || n.startsWith("javax.") || n.startsWith("android.");
    }

    /** The {@code @Contract} interfaces and {@code @ExternalContracts} of the type and its supertypes. */
    static Set<String> contractsOf(Class<?> type) {
        Set<String> result = new LinkedHashSet<String>();
        for (Class<?> c = type; null != c; c = c.getSuperclass()) {
            ExternalContracts ec = c.getAnnotation(ExternalContracts.class);
            if (null != ec) {
                for (Class<?> x : ec.value()) {
                    result.add(x.getName());
                }
            }
            for (Class<?> i : c.getInterfaces()) {
                addContractInterfaces(i, result);
            }
        }
        return result;
    }

    private static void addContractInterfaces(Class<?> i, Set<String> result) {
        if (i.isAnnotationPresent(Contract.class)) {
            result.add(i.getName());
        }
        for (Class<?> s : i.getInterfaces()) {
            addContractInterfaces(s, result);
        }
    }

    /** X of the type's {@code ContextualProvider<X>}, or null. */
    private static Type providedType(Class<?> type) {
        for (Class<?> c = type; null != c; c = c.getSuperclass()) {
            for (Type t : c.getGenericInterfaces()) {
                if (t instanceof ParameterizedType && ((ParameterizedType) t).getRawType() == ContextualProvider.class) {
                    return typeArg(t);
                }
            }
        }
        return null;
    }

    private static Set<Class<?>> superInterfaces(Class<?> i) {
        Set<Class<?>> result = new LinkedHashSet<Class<?>>();
        for (Class<?> s : i.getInterfaces()) {
            result.add(s);
            result.addAll(superInterfaces(s));
        }
        return result;
    }

    private static Set<String> namesOf(Class<?>... types) {
        Set<String> names = new LinkedHashSet<String>();
        for (Class<?> t : types) {
            names.add(t.getName());
        }
        return names;
    }

    private static Class<?> classOf(String name) {
        try {
            return Class.forName(name, true, Thread.currentThread().getContextClassLoader());
        } catch (ClassNotFoundException e) {
            throw new PlatformRuntimeException("unknown contract " + name, e);
        }
    }

    private static Type typeArg(Type t) {
        if (t instanceof ParameterizedType) {
            return ((ParameterizedType) t).getActualTypeArguments()[0];
        }
        return Object.class;
    }

    private static <A extends Annotation> A find(Class<A> type, Annotation[] annos) {
        return type.cast(ProviderHelper.getInstance().getAnnotation(type, annos));
    }

    private static Annotation[] merge(Annotation[] a, Annotation[] b) {
        Annotation[] all = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    static <T> T newInstance(Class<T> type) {
        try {
            Constructor<T> c = type.getDeclaredConstructor();
            c.setAccessible(true);
            return c.newInstance();
        } catch (Exception e) {
            throw new PlatformRuntimeException("unable to create " + type.getName(), e);
        }
    }

    /**
     * One registration: a registered instance, or a class found through the descriptors.
     */
    final class Registration implements Reference<Object>, ServiceInfo, Releaseable {
        final Class<?> type;
        final boolean discovered;
        final boolean singleton;
        final String name;
        final List<String> aliases;
        final int rank;
        final Set<String> contracts = new LinkedHashSet<String>();
        Object instance;
        private boolean creating;
        WeakReference<Object> weak;
        volatile boolean released;
        boolean active = true;

        Registration(Class<?> type, boolean discovered, String name, List<String> aliases, Integer rank) {
            this.type = type;
            this.discovered = discovered;
            this.singleton = !discovered || type.isAnnotationPresent(Singleton.class);
            Named named = type.getAnnotation(Named.class);
            this.name = null != name ? name : (null == named ? null : named.value());
            NamedAlias na = type.getAnnotation(NamedAlias.class);
            this.aliases = null != aliases ? aliases
                    : (null == na ? Collections.<String>emptyList() : Arrays.asList(na.value()));
            ServiceRank sr = type.getAnnotation(ServiceRank.class);
            this.rank = null != rank ? rank.intValue() : (null == sr ? 0 : sr.value());
        }

        /** The instance held, without creating one. */
        Object current() {
            return null != weak ? weak.get() : instance;
        }

        @Override
        public Object get() {
            if (released) {
                return null;
            }
            if (!discovered) {
                return current();
            }
            if (!singleton) {
                return create(this);
            }
            synchronized (this) {
                if (null == instance) {
                    // Asked for again while being made (e.g. from its own postConstruct): not there yet.
                    if (creating) {
                        return null;
                    }
                    creating = true;
                    try {
                        instance = create(this);
                    } finally {
                        creating = false;
                    }
                }
                return instance;
            }
        }

        @Override
        public Class<?> getType() {
            return type;
        }

        boolean hasNames() {
            return null != name || !getNameAliases().isEmpty();
        }

        /** Null and "" match any registration. */
        boolean matchesName(String n) {
            if (null == n || n.length() == 0) {
                return true;
            }
            if (n.equals(name) || aliases.contains(n)) {
                return true;
            }
            Object o = current();
            return o instanceof NamedAliased && null != ((NamedAliased) o).getNameAliases()
                    && ((NamedAliased) o).getNameAliases().contains(n);
        }

        @Override
        public boolean exists() {
            return !released;
        }

        @Override
        public List<String> getNameAliases() {
            List<String> names = new ArrayList<String>();
            for (String a : aliases) {
                if (a.length() > 0) {
                    names.add(a);
                }
            }
            return names;
        }

        @Override
        public boolean isActive() {
            return !released && active && (null == weak || null != weak.get());
        }

        @Override
        public void release() {
            unregister(this);
        }

        @Override
        public String toString() {
            return "Registration[" + type.getName() + (null == name ? "" : " '" + name + "'") + "]";
        }
    }

    /** Reference to a non-singleton service; the instance is made on first get and kept. */
    static final class InstanceRef implements Reference<Object> {
        final Registration reg;
        private Object value;

        InstanceRef(Registration reg) {
            this.reg = reg;
        }

        @Override
        public synchronized Object get() {
            if (null == value && !reg.released) {
                value = reg.get();
            }
            return reg.released ? null : value;
        }

        @Override
        public Class<?> getType() {
            return reg.type;
        }
    }

    /** Reference over a plain {@link Provider}; each get asks the provider. */
    static final class ProviderRef implements Reference<Object> {
        private final Provider<?> provider;
        private final Class<?> type;

        ProviderRef(Provider<?> provider, Class<?> type) {
            this.provider = provider;
            this.type = type;
        }

        @Override
        public Object get() {
            return provider.get();
        }

        @Override
        public Class<?> getType() {
            return type;
        }
    }

    /** Deferred injected reference: resolved on use, again when its registration was released. */
    final class LazyRef implements Reference<Object> {
        private final Type contract;
        private final String name;
        private final List<String> preferred;
        private Reference<?> resolved;

        LazyRef(Type contract, String name, List<String> preferred) {
            this.contract = contract;
            this.name = name;
            this.preferred = preferred;
        }

        synchronized Reference<?> resolve() {
            if (resolved instanceof Registration && ((Registration) resolved).released) {
                resolved = null;
            }
            if (null == resolved) {
                resolved = first(InjectionPoint.rawType(contract), contract, name, preferred, false);
            }
            return resolved;
        }

        @Override
        public Object get() {
            Reference<?> r = resolve();
            return null == r ? null : r.get();
        }

        @Override
        public Class<?> getType() {
            Reference<?> r = resolve();
            return null == r ? InjectionPoint.rawType(contract) : r.getType();
        }
    }

    /** The dependency handed to contextual providers. */
    static final class Dependency implements ContextualDependency {
        private final Class<?> contract;
        private final Type generic;
        private final String name;

        Dependency(Class<?> contract, Type generic, String name) {
            this.contract = contract;
            this.generic = generic;
            this.name = name;
        }

        @Override
        public Type getContractNeeded() {
            return contract;
        }

        @Override
        public Type getGenericContractNeeded() {
            return generic;
        }

        @Override
        public String getName() {
            return name;
        }
    }
}
