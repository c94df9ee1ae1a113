/*
 * Describes one controller parameter: BasicParamInfo holds the general fields, and this class adds
 * lazily read annotations and the element class of a collection or generic parameter.
 */
package com.priraro.controller.core.impl;

import com.priraro.common.api.Reference;
import com.priraro.controller.spi.ControllerParams;

import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Set;

public class DefaultControllerParams extends BasicParamInfo implements ControllerParams
{
	private final Reference<Annotation[]> annoRef;
	private final Class<?> componentClass;

	/**
	 * Passes a null component class, so the full constructor tries to derive it from genericType.
	 */
	public DefaultControllerParams(Reference<Annotation[]> annoRef, Class<?> type, String typeName, Type genericType, Set<Class<?>> supportedTargets, Set<String> supportedTypeNames, String name, Boolean isOptional, Boolean isReference, Reference<String> descRef, Reference<Object> defaultValueRef) {
		this(annoRef, type, typeName, genericType, supportedTargets, supportedTypeNames, name, isOptional, isReference, descRef, defaultValueRef, null);
	}

	public DefaultControllerParams(Reference<Annotation[]> annoRef, Class<?> type, String typeName, Type genericType, Set<Class<?>> supportedTargets, Set<String> supportedTypeNames, String name, Boolean isOptional, Boolean isReference, Reference<String> descRef, Reference<Object> defaultValueRef, Class<?> componentClass) {
		super(type, typeName, genericType, supportedTargets, supportedTypeNames, name, isOptional, isReference, descRef, defaultValueRef);
		this.annoRef = annoRef;
		// Derivation succeeds only for exactly one type argument that is a plain class. For
		// example, List<String> gives String, while List<List<String>>, a type variable, or a
		// two-argument Map leave it null.
		if (componentClass==null) {
			if (genericType instanceof ParameterizedType ) {
				ParameterizedType parameterizedType = (ParameterizedType) genericType;
				if (parameterizedType.getActualTypeArguments().length==1
						&& parameterizedType.getActualTypeArguments()[0] instanceof Class) {
					componentClass = (Class<?>) parameterizedType.getActualTypeArguments()[0];
				}
			}
		}
		this.componentClass = componentClass;
	}

    @Override
    public Annotation[] getAnnotations()
    {
    	// Returns null when no reference was supplied. Otherwise it goes back to the reference on
    	// each call, which for extractParam params means asking the helper again.
    	return (null == annoRef) ? null : annoRef.get();
    }

	@Override
	public Class<?> getComponentClass() {
		return componentClass;
	}


}
