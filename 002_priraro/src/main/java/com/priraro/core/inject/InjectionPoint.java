package com.priraro.core.inject;

import com.priraro.common.PlatformRuntimeException;
import com.priraro.common.SimpleReferenceWriteable;
import com.priraro.common.api.Reference;
import com.priraro.core.api.Services;
import com.priraro.inject.ContextualDependency;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Set;

/**
 * One injectable target of a component: a field, a one-argument method or a constructor
 * parameter.
 */
public class InjectionPoint implements ContextualDependency {

    protected final SimpleReferenceWriteable<?> componentTargetRef;
    protected final Object target;
    protected final Object targetDesc;
    protected final Type contractNeeded;
    protected final Type genericContractNeeded;
    protected final Set<String> qualifiersNeeded;
    protected final String name;
    protected final List<String> namePreferred;
    protected final boolean isOptional;
    protected final boolean isRef;

    /**
     * @param isRef null to detect from the contract whether the target takes a {@link Reference}
     */
    public InjectionPoint(SimpleReferenceWriteable<?> componentTargetRef, Object target, Object targetDesc,
                          Type contractNeeded, Type genericContractNeeded, Set<String> qualifiersNeeded,
                          String name, List<String> namePreferred, boolean isOptional, Boolean isRef) {
        this.componentTargetRef = componentTargetRef;
        this.target = target;
        this.targetDesc = null == targetDesc ? String.valueOf(target) : targetDesc;
        this.contractNeeded = contractNeeded;
        this.genericContractNeeded = genericContractNeeded;
        this.qualifiersNeeded = qualifiersNeeded;
        this.name = name;
        this.namePreferred = namePreferred;
        this.isOptional = isOptional;
        this.isRef = null == isRef ? Reference.class == rawType(contractNeeded) : isRef.booleanValue();
    }

    /** Whether a value of this type can be injected at all. */
    public static boolean isValidIP(Type contractNeeded) {
        Class<?> c = rawType(contractNeeded);
        return null != c && !c.isPrimitive();
    }

    /** The class of a plain or parameterized type, or null. */
    public static Class<?> rawType(Type type) {
        if (type instanceof Class) {
            return (Class<?>) type;
        }
        if (type instanceof ParameterizedType) {
            return rawType(((ParameterizedType) type).getRawType());
        }
        return null;
    }

    public boolean isReference() {
        return isRef;
    }

    public boolean isOptional() {
        return isOptional;
    }

    @Override
    public Type getContractNeeded() {
        return contractNeeded;
    }

    @Override
    public Type getGenericContractNeeded() {
        return genericContractNeeded;
    }

    public Set<String> getQualifiersNeeded() {
        return qualifiersNeeded;
    }

    @Override
    public String getName() {
        return name;
    }

    public List<String> getNamePreferred() {
        return namePreferred;
    }

    /**
     * Looks the contract up by name and injects it, or hands it over through injecteeRef when that
     * is non-null. A Reference target gets the referenced contract wrapped in a Reference.
     *
     * @return the failure, or null
     */
    public Exception injectFrom(Services services, Reference<?> regRef, SimpleReferenceWriteable<Object> injecteeRef) {
        try {
            Type referenced = isRef && genericContractNeeded instanceof ParameterizedType
                    ? ((ParameterizedType) genericContractNeeded).getActualTypeArguments()[0] : null;
            Object value;
            try {
                value = services.lookup(rawType(null == referenced ? contractNeeded : referenced).getName(), name);
            } catch (RuntimeException e) {
                if (isOptional) {
                    return null;
                }
                throw e;
            }
            if (null != referenced) {
                value = new SimpleReferenceWriteable<Object>(value);
            }
            if (null != injecteeRef) {
                injecteeRef.set(value);
            } else {
                inject(value);
            }
            return null;
        } catch (Exception e) {
            return e;
        }
    }

    /** Sets the value on the component: assigns a field or calls a one-argument method. */
    public void inject(Object value) {
        Object component = componentTargetRef.get();
        try {
            if (target instanceof Field) {
                Field f = (Field) target;
                f.setAccessible(true);
                f.set(component, value);
            } else if (target instanceof Method) {
                Method m = (Method) target;
                m.setAccessible(true);
                m.invoke(component, value);
            } else {
                throw new IllegalStateException("not injectable: " + targetDesc);
            }
        } catch (IllegalAccessException e) {
            throw new PlatformRuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new PlatformRuntimeException(e.getCause());
        }
    }

    @Override
    public String toString() {
        return String.valueOf(targetDesc);
    }

    /**
     * Point on a one-argument method.
     */
    public static class MethodIP extends InjectionPoint {

        public MethodIP(SimpleReferenceWriteable<?> componentTargetRef, Method method, Object targetDesc,
                        Type contractNeeded, Type genericContractNeeded, Set<String> qualifiersNeeded,
                        String name, List<String> namePreferred, boolean isOptional, Boolean isRef) {
            super(componentTargetRef, method, targetDesc, contractNeeded, genericContractNeeded,
                    qualifiersNeeded, name, namePreferred, isOptional, isRef);
        }
    }
}
