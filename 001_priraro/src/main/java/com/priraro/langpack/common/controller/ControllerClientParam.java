/*
 * Wraps one controller parameter for client generation. It maps the parameter's type (the generic
 * one when present) together with its optional flag, gets a language-valid name from the
 * validator, and records whether that name differs from the schema name. The owning
 * ControllerClientMethod may later replace the name through setName when it generates names.
 */
package com.priraro.langpack.common.controller;

import com.priraro.controller.schema.spi.ControllerParam;
import com.priraro.langpack.common.AbstractTypeMapper;
import com.priraro.langpack.common.LangValidator;
import com.priraro.langpack.common.LocalTypeInfo;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class ControllerClientParam extends AbstractControllerMeta {

    private final ControllerParam defaultControllerParameter;

    private LocalTypeInfo localType;
    private String paramName;
    protected String originalName;
    protected boolean isNameChanged;
    protected ControllerClientMethod method;
    private int paramIndex;

    /**
     * @param defaultControllerParameter
     * @param typeMapper
     * @param langValidator
     * @param method
     * @param paramIndex
     */
    public ControllerClientParam(ControllerParam defaultControllerParameter, AbstractTypeMapper typeMapper,
            LangValidator langValidator, ControllerClientMethod method, int paramIndex) {
        super(typeMapper, langValidator);
        this.defaultControllerParameter = defaultControllerParameter;
        this.method = method;
        checkGenericType(defaultControllerParameter.getType(), defaultControllerParameter.getGenericType());
        if (!isGenericType) {
            this.localType = typeMapper.getLocalType(defaultControllerParameter.getType(),
                    defaultControllerParameter.isOptional());
        } else {
            this.localType = typeMapper.getLocalType(defaultControllerParameter.getGenericType(),
                    defaultControllerParameter.isOptional());
        }
        this.originalName = defaultControllerParameter.getName();
        // fixName receives the zero-based position. isNameChanged compares only this result with
        // the original, so later setName calls do not alter it.
        this.paramName = langValidator.fixName(originalName, Integer.valueOf(paramIndex));
        if (!this.paramName.equals(this.originalName)) {
            this.isNameChanged = true;
        }
    }

    public String getName() {
        return paramName;
    }

    public void setName(String name) {
        paramName = name;
    }

    public String getOriginalName() {
        return originalName;
    }

    public boolean isNameChanged() {
        return this.isNameChanged;
    }

    public String getStyle() {
        return defaultControllerParameter.getStyle().name();
    }

    public String getNativeStyle() {
        return langValidator.translateParameterStyle(defaultControllerParameter.getStyle());
    }

    @Override
    public String getType() {
        return localType.getName();
    }

    public LocalTypeInfo getLocalType() {
        return localType;
    }

    public boolean isOptional() {
        // Template-style parameters are always reported as required, whatever the schema says;
        // other styles follow the schema's flag.
        return (defaultControllerParameter.getStyle() == ControllerParam.STYLE.TEMPLATE) ? false
                : defaultControllerParameter.isOptional();
    }

    public ControllerParam getDefaultControllerParameter() {
        return defaultControllerParameter;
    }

    public boolean isParamNameSet() {
        // A null or empty name counts as unset, and this is what lets ControllerClientMethod
        // assign generated names to such parameters.
        return null != this.paramName && this.paramName.length() > 0;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

}
