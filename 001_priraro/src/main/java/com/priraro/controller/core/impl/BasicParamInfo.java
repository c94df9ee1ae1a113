package com.priraro.controller.core.impl;

import com.priraro.common.SimpleReference;
import com.priraro.common.api.Reference;
import com.priraro.controller.spi.ParamInfo;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Plain {@link ParamInfo}. It can be changed until {@link #setReadOnly()}; after that every
 * change throws IllegalStateException.
 */
public class BasicParamInfo implements ParamInfo {

	private Class<?> type;
	private String typeName;
	private Type genericType;
	private final Set<Class<?>> supportedTypes = new LinkedHashSet<Class<?>>();
	private final Set<String> supportedTypeNames = new LinkedHashSet<String>();
	private String name;
	private Boolean isOptional;
	private Boolean isReference;
	private Reference<String> descRef;
	private Reference<Object> defaultValueRef;
	private boolean readOnly;

	public BasicParamInfo(Class<?> type, String typeName, Type genericType, Set<Class<?>> supportedTypes,
			Set<String> supportedTypeNames, String name, Boolean isOptional, Boolean isReference,
			Reference<String> descRef, Reference<Object> defaultValueRef) {
		this.type = type;
		this.typeName = typeName;
		this.genericType = genericType;
		if (null != supportedTypes) {
			this.supportedTypes.addAll(supportedTypes);
		}
		if (null != supportedTypeNames) {
			this.supportedTypeNames.addAll(supportedTypeNames);
		}
		this.name = name;
		this.isOptional = isOptional;
		this.isReference = isReference;
		this.descRef = descRef;
		this.defaultValueRef = defaultValueRef;
	}

	/**
	 * Takes every value the other description knows (non-null), and adds its supported types.
	 */
	public void merge(ParamInfo other) {
		checkWriteable();
		if (null != other.getType()) type = other.getType();
		if (null != other.getTypeName()) typeName = other.getTypeName();
		if (null != other.getGenericType()) genericType = other.getGenericType();
		if (null != other.getName()) name = other.getName();
		if (null != other.isOptional()) isOptional = other.isOptional();
		if (null != other.isReference()) isReference = other.isReference();
		final String desc = other.getDescription();
		if (null != desc) descRef = new SimpleReference<String>(desc);
		final Object def = other.getDefaultValue();
		if (null != def) defaultValueRef = new SimpleReference<Object>(def);
		if (null != other.getSupportedTypes()) addSupportedTypes(other.getSupportedTypes());
		if (null != other.getSupportedTypeNames()) addSupportedTypeNames(other.getSupportedTypeNames());
	}

	public void setName(String name) {
		checkWriteable();
		this.name = name;
	}

	public void addSupportedTypes(Set<Class<?>> types) {
		checkWriteable();
		supportedTypes.addAll(types);
	}

	public void addSupportedTypeNames(Set<String> names) {
		checkWriteable();
		supportedTypeNames.addAll(names);
	}

	public void setReadOnly() {
		readOnly = true;
	}

	private void checkWriteable() {
		if (readOnly) {
			throw new IllegalStateException("parameter description is read only: " + name);
		}
	}

	@Override
	public Class<?> getType() {
		return type;
	}

	@Override
	public String getTypeName() {
		return typeName;
	}

	@Override
	public Type getGenericType() {
		return genericType;
	}

	@Override
	public Set<Class<?>> getSupportedTypes() {
		return Collections.unmodifiableSet(supportedTypes);
	}

	@Override
	public Set<String> getSupportedTypeNames() {
		return Collections.unmodifiableSet(supportedTypeNames);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Boolean isOptional() {
		return isOptional;
	}

	@Override
	public Boolean isReference() {
		return isReference;
	}

	@Override
	public String getDescription() {
		return (null == descRef) ? null : descRef.get();
	}

	@Override
	public Object getDefaultValue() {
		return (null == defaultValueRef) ? null : defaultValueRef.get();
	}

	@Override
	public String toString() {
		return name + ":" + typeName;
	}
}
