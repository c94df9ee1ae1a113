package com.priraro.controller.core.impl;

import com.priraro.i18n.Code;
import com.priraro.i18n.Level;
import com.priraro.i18n.LogBundle;
import com.priraro.i18n.Message;
import com.priraro.i18n.Severity;

import java.lang.reflect.Method;

/**
 * Messages of the controller schema helpers.
 */
@LogBundle
public interface LogMessages {

	@Message("Method {0} returns a Reference but its referenced class is unknown: use @ReferenceClass or a type argument")
	@Code(1)
	@Severity(Level.WARNING)
	void referenceParamsRequireReferenceReturnType(String methodName);

	@Message("Annotations on parameter {1} of {0} are ignored")
	@Code(2)
	@Severity(Level.WARNING)
	void annotationsIgnoredOnParameter(Method method, int position);

	@Message("Parameter {1} of method {0} is a Reference but its referenced class is unknown: use @ReferenceClass or a type argument")
	@Code(3)
	@Severity(Level.SEVERE)
	void referenceParamsRequireReferenceClass(String methodName, int position);

	@Message("Parameter {1} of method {0} is a collection with an unknown element class: use @CollectionClass or a type argument")
	@Code(4)
	@Severity(Level.WARNING)
	void collectionsOfBeansParamsRequireReferenceClass(String methodName, int position);
}
