package com.priraro.config.common;

import com.priraro.common.SimpleReference;
import com.priraro.common.api.Description;
import com.priraro.common.api.NamedAliased;
import com.priraro.common.api.SupportedTargets;
import com.priraro.core.NanoServices;
import com.priraro.core.api.ServiceInfo;
import com.priraro.inject.DefaultValue;
import com.priraro.inject.NamedAlias;

import java.io.File;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Named;

/**
 * Reads the platform annotations. {@link NanoProviderHelper} and {@link PicoProviderHelper} are
 * older names of this class.
 */
public class ProviderHelper {

    private static final ProviderHelper INSTANCE = new ProviderHelper();

    private static final Map<Class<?>, Set<Class<?>>> targetsCache = new ConcurrentHashMap<Class<?>, Set<Class<?>>>();

    protected ProviderHelper() {
    }

    public static ProviderHelper getInstance() {
        return INSTANCE;
    }

    /** The {@code @SupportedTargets} of the type or its supertypes; empty when none. */
    public Set<Class<?>> supportedTargetsOf(Class<?> type) {
        Set<Class<?>> targets = targetsCache.get(type);
        if (null == targets) {
            SupportedTargets st = (SupportedTargets) getClassAnnotation(SupportedTargets.class, type);
            targets = null == st ? Collections.<Class<?>>emptySet()
                    : Collections.unmodifiableSet(new LinkedHashSet<Class<?>>(Arrays.asList(st.value())));
            targetsCache.put(type, targets);
        }
        return targets;
    }

    /** The supported targets of the service's class (or of the class itself when given one). */
    public Set<Class<?>> supportedTargetsOf(Object service) {
        return supportedTargetsOf(service instanceof Class ? (Class<?>) service : service.getClass());
    }

    public Set<Class<?>> supportedTargetsOf(Annotation[] annos) {
        SupportedTargets st = (SupportedTargets) getAnnotation(SupportedTargets.class, annos);
        return null == st ? Collections.<Class<?>>emptySet() : new LinkedHashSet<Class<?>>(Arrays.asList(st.value()));
    }

    public String descriptionOf(Annotation[] annos) {
        Description d = (Description) getAnnotation(Description.class, annos);
        return null == d ? null : d.value();
    }

    public String descriptionOf(Method m) {
        Description d = (Description) getMethodAnnotation(Description.class, m);
        return null == d ? null : d.value();
    }

    /**
     * The {@code @DefaultValue} among the annotations, converted to the type (kept as text when the
     * type is null); null when there is none.
     */
    public Object defaultValueOf(Annotation[] annos, Class<?> type) {
        DefaultValue dv = (DefaultValue) getAnnotation(DefaultValue.class, annos);
        if (null == dv) {
            return null;
        }
        return null == type ? dv.value() : convert(dv.value(), type);
    }

    public Annotation getAnnotation(Class<? extends Annotation> type, Annotation[] annos) {
        if (null != annos) {
            for (Annotation a : annos) {
                if (type.isInstance(a)) {
                    return a;
                }
            }
        }
        return null;
    }

    /** The annotation on the method, or on the method it overrides or implements. */
    public Annotation getMethodAnnotation(Class<? extends Annotation> type, Method m) {
        Annotation a = m.getAnnotation(type);
        if (null != a) {
            return a;
        }
        return inheritedMethodAnnotation(type, m, m.getDeclaringClass());
    }

    private Annotation inheritedMethodAnnotation(Class<? extends Annotation> type, Method m, Class<?> c) {
        List<Class<?>> supers = new java.util.ArrayList<Class<?>>(Arrays.asList(c.getInterfaces()));
        if (null != c.getSuperclass()) {
            supers.add(c.getSuperclass());
        }
        for (Class<?> s : supers) {
            try {
                Annotation a = s.getDeclaredMethod(m.getName(), m.getParameterTypes()).getAnnotation(type);
                if (null != a) {
                    return a;
                }
            } catch (NoSuchMethodException e) {
                // not declared there
            }
            Annotation a = inheritedMethodAnnotation(type, m, s);
            if (null != a) {
                return a;
            }
        }
        return null;
    }

    /** The annotation on the class, its superclasses or its interfaces. */
    public Annotation getClassAnnotation(Class<? extends Annotation> type, Class<?> c) {
        if (null == c) {
            return null;
        }
        Annotation a = c.getAnnotation(type);
        if (null != a) {
            return a;
        }
        for (Class<?> i : c.getInterfaces()) {
            a = getClassAnnotation(type, i);
            if (null != a) {
                return a;
            }
        }
        return getClassAnnotation(type, c.getSuperclass());
    }

    public Collection<Annotation> getAnnotations(Method m) {
        return Arrays.asList(m.getAnnotations());
    }

    public Annotation[][] getParameterAnnotations(Method m) {
        return m.getParameterAnnotations();
    }

    /**
     * The {@code @Named} value of the service's class, else its first non-empty
     * {@code @NamedAlias}, else its first {@link NamedAliased} name, else its first alias in the
     * running registry (a configured service's is its configuration's name); null when it has none.
     */
    public String bestNameOf(Object service) {
        Class<?> c = service.getClass();
        Named named = c.getAnnotation(Named.class);
        if (null != named && named.value().length() > 0) {
            return named.value();
        }
        NamedAlias na = c.getAnnotation(NamedAlias.class);
        if (null != na) {
            for (String n : na.value()) {
                if (n.length() > 0) {
                    return n;
                }
            }
        }
        if (service instanceof NamedAliased) {
            List<String> names = ((NamedAliased) service).getNameAliases();
            if (null != names && !names.isEmpty()) {
                return names.get(0);
            }
        }
        NanoServices services = NanoServices.getGlobalInstance();
        ServiceInfo info = null == services ? null : services.getServiceInfo(new SimpleReference<Object>(service));
        return null == info || info.getNameAliases().isEmpty() ? null : info.getNameAliases().get(0);
    }

    /** Drops the cached annotation data. */
    public void reset() {
        targetsCache.clear();
    }

    /**
     * Converts text to the type: primitives and their wrappers, String, File, enums, and types
     * with a String constructor.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Object convert(String text, Class<?> type) {
        if (null == text || type.isInstance(text)) {
            return text;
        }
        String t = text.trim();
        if (type == int.class || type == Integer.class) {
            return Integer.valueOf(t);
        } else if (type == long.class || type == Long.class) {
            return Long.valueOf(t);
        } else if (type == boolean.class || type == Boolean.class) {
            return Boolean.valueOf(t);
        } else if (type == double.class || type == Double.class) {
            return Double.valueOf(t);
        } else if (type == float.class || type == Float.class) {
            return Float.valueOf(t);
        } else if (type == short.class || type == Short.class) {
            return Short.valueOf(t);
        } else if (type == byte.class || type == Byte.class) {
            return Byte.valueOf(t);
        } else if (type == char.class || type == Character.class) {
            return t.length() > 0 ? t.charAt(0) : null;
        } else if (type == File.class) {
            return new File(t);
        } else if (type.isEnum()) {
            return Enum.valueOf((Class<Enum>) type, t);
        }
        try {
            return type.getConstructor(String.class).newInstance(text);
        } catch (Exception e) {
            throw new IllegalArgumentException("cannot convert '" + text + "' to " + type.getName(), e);
        }
    }
}
