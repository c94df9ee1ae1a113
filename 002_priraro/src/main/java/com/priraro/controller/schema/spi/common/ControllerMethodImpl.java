package com.priraro.controller.schema.spi.common;

import com.priraro.controller.schema.spi.ControllerMethod;
import com.priraro.controller.schema.spi.ControllerParam;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Immutable {@link ControllerMethod}, made by its {@link Builder}.
 */
public class ControllerMethodImpl implements ControllerMethod {

    private final String name;
    private final String originalName;
    private final String description;
    private final String path;
    private final METHOD method;
    private final List<ControllerParam> parameters;
    private final Set<String> produces;
    private final Set<String> consumes;
    private final String returnType;
    private final Type genericReturnType;
    private final Class<?> returnClass;
    private final String httpRequestTemplate;

    private ControllerMethodImpl(Builder b) {
        this.name = b.name;
        this.originalName = (null == b.originalName) ? b.name : b.originalName;
        this.description = b.description;
        this.path = (null == b.path) ? b.name : b.path;
        this.method = b.method;
        this.parameters = Collections.unmodifiableList(new ArrayList<ControllerParam>(b.parameters));
        this.produces = Collections.unmodifiableSet(new LinkedHashSet<String>(b.produces));
        this.consumes = Collections.unmodifiableSet(new LinkedHashSet<String>(b.consumes));
        this.returnType = b.returnType;
        this.genericReturnType = b.genericReturnType;
        this.returnClass = b.returnClass;
        this.httpRequestTemplate = b.httpRequestTemplate;
    }

    /**
     * @param parent the schema builder that receives the method on build(); may be null
     */
    public static Builder getBuilder(ControllerSchemaImpl.Builder parent) {
        return new Builder(parent);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getOriginalName() {
        return originalName;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public METHOD getMethod() {
        return method;
    }

    @Override
    public List<ControllerParam> getParameters() {
        return parameters;
    }

    @Override
    public Set<String> getProduces() {
        return produces;
    }

    @Override
    public Set<String> getConsumes() {
        return consumes;
    }

    @Override
    public String getReturnType() {
        return returnType;
    }

    @Override
    public Type getGenericReturnType() {
        return genericReturnType;
    }

    @Override
    public Class<?> getReturnClass() {
        return returnClass;
    }

    @Override
    public String getHttpRequestTemplate() {
        return httpRequestTemplate;
    }

    @Override
    public String toString() {
        return method + " " + path + " " + name + parameters + ":" + returnType;
    }

    public static class Builder {
        private final ControllerSchemaImpl.Builder parent;
        private String name;
        private String originalName;
        private String description;
        private String path;
        private METHOD method = METHOD.GET;
        private final List<ControllerParam> parameters = new ArrayList<ControllerParam>();
        private final Set<String> produces = new LinkedHashSet<String>();
        private final Set<String> consumes = new LinkedHashSet<String>();
        private String returnType = "void";
        private Type genericReturnType;
        private Class<?> returnClass;
        private String httpRequestTemplate;

        private Builder(ControllerSchemaImpl.Builder parent) {
            this.parent = parent;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder originalName(String originalName) {
            this.originalName = originalName;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder path(String path) {
            this.path = path;
            return this;
        }

        public Builder method(METHOD method) {
            this.method = method;
            return this;
        }

        public Builder returnType(String returnType) {
            this.returnType = returnType;
            return this;
        }

        public Builder genericReturnType(Type genericReturnType) {
            this.genericReturnType = genericReturnType;
            return this;
        }

        public Builder returnClass(Class<?> returnClass) {
            this.returnClass = returnClass;
            return this;
        }

        public Builder httpRequestTemplate(String template) {
            this.httpRequestTemplate = template;
            return this;
        }

        public Builder produces(String mediaType) {
            produces.add(mediaType);
            return this;
        }

        public Builder consumes(String mediaType) {
            consumes.add(mediaType);
            return this;
        }

        /**
         * @return a builder whose build() appends the parameter to this method
         */
        public ControllerParamImpl.Builder param() {
            return new ControllerParamImpl.Builder(this);
        }

        void addParam(ControllerParam param) {
            parameters.add(param);
        }

        /**
         * Builds the method and adds it to the schema builder it came from.
         */
        public ControllerMethodImpl build() {
            ControllerMethodImpl result = new ControllerMethodImpl(this);
            if (null != parent) {
                parent.addMethod(result);
            }
            return result;
        }
    }
}
