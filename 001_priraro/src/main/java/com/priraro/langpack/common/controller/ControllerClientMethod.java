/*
 * Wraps one controller method from a schema and exposes what a client code generator needs: the
 * mapped return type, converted parameters, path, HTTP method, base URL, imports and a sample
 * return statement. The constructor maps the return type through the type mapper and wraps each
 * schema parameter in a ControllerClientParam that points back to this method. It then gives
 * generated names to parameters that have none. The owning schema may later rename the method
 * through setName; getId reads the name each time it is called, while hashCode reads it only once.
 */
package com.priraro.langpack.common.controller;

import com.priraro.common.PicoUtils;
import com.priraro.controller.schema.spi.ControllerMethod;
import com.priraro.controller.schema.spi.ControllerParam;
import com.priraro.langpack.common.AbstractTypeMapper;
import com.priraro.langpack.common.LangPackUtils;
import com.priraro.langpack.common.LangValidator;
import com.priraro.langpack.common.LocalTypeInfo;
import com.priraro.model.api.ResourceNode;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

public class ControllerClientMethod extends AbstractControllerMeta {

    /**
     * These are tried in order for the first parameter of a contextual method, and the first one
     * no other parameter already uses is taken.
     */
    public static final String[] CONTEXTUAL_TARGET_PARAM_NAMES = { "target", "targetEntity", "targetObject" };

    private final ControllerMethod defaultControllerMethod;
    private List<ControllerClientParam> parameters;
    private LocalTypeInfo returnLocalType;
    private boolean isContextual;

    private String name;

    /**
     * Boxed so that null can mark a hash that has not been computed yet.
     */
    private Integer hashCode;

    /**
     * @param defaultControllerMethod
     * @param typeMapper
     * @param isContextual
     *            true if this is a contextual method
     * @param langValidator
     */
    public ControllerClientMethod(ControllerMethod defaultControllerMethod, AbstractTypeMapper typeMapper,
            boolean isContextual, LangValidator langValidator) {
        super(typeMapper, langValidator);
        this.defaultControllerMethod = defaultControllerMethod;
        this.isContextual = isContextual;
        // checkGenericType, inherited, sets isGenericType, which decides whether the generic or
        // the raw return type is mapped. Return types are always mapped as non-optional.
        checkGenericType(defaultControllerMethod.getReturnType(), defaultControllerMethod.getGenericReturnType());
        if (!isGenericType) {
            this.returnLocalType = typeMapper.getLocalType(defaultControllerMethod.getReturnType(), false);
        } else {
            this.returnLocalType = typeMapper
                    .getLocalType(defaultControllerMethod.getGenericReturnType(), false);
        }

        this.parameters = new ArrayList<ControllerClientParam>();
        int i = 0;
        for (ControllerParam cp : this.defaultControllerMethod.getParameters()) {
            // Each parameter receives its zero-based position, which the validator uses when
            // fixing its name.
            this.parameters.add(new ControllerClientParam(cp, typeMapper, langValidator, this, i++));
        }
        // fixParameterNames reads parameters.get(0), so it runs only when there is at least one
        // parameter.
        if (parameters.size() > 0) {
            fixParameterNames();
        }
        this.name = this.defaultControllerMethod.getOriginalName();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        // Strips one leading slash, so "/items" becomes "items" and "items" stays unchanged.
        return this.defaultControllerMethod.getPath().startsWith("/") ? this.defaultControllerMethod.getPath()
                .substring(1) : this.defaultControllerMethod.getPath();
    }

    public String getHttpRequestTemplate() {
        return defaultControllerMethod.getHttpRequestTemplate();
    }

    public String getBaseUrl() {
        // Keeps only the protocol, the host and, when the template states one, the port; the path
        // and query are dropped. getPort returns -1 when no port was written, so an implicit port
        // is left out. A blank template or any parse error gives null.
        if (PicoUtils.isStringNotEmpty(defaultControllerMethod.getHttpRequestTemplate())) {
            try {
                URL url = new URL(defaultControllerMethod.getHttpRequestTemplate().trim());
                StringBuilder sb = new StringBuilder();
                sb.append(url.getProtocol()).append("://").append(url.getHost());
                if (url.getPort() != -1) {
                    sb.append(":").append(url.getPort());
                }
                return sb.toString();
            } catch (Exception e) {
                return null;
            }
        } else {
            return null;
        }
    }

    public String getMethod() {
        return defaultControllerMethod.getMethod().name();
    }

    public List<ControllerClientParam> getParameters() {
        return Collections.unmodifiableList(parameters);
    }

    /**
     * Normally used for return type.
     *
     * @return the type of the object
     */
    @Override
    public String getType() {
        return getReturnType();
    }

    public String getReturnType() {
        return returnLocalType.getName();
    }

    public String getSimpleReturnType() {
        return returnLocalType.getSimpleTypeName();
    }

    public String getReturnMetaType() {
        // Falls back to "void" when the mapper gave the return type no meta type.
        return (null != returnLocalType.getMetaType()) ? returnLocalType.getMetaType().getMarshalledName() : "void";
    }

    public String getRawTypeName() {
        return LangPackUtils.getRawTypeName(this.getReturnType());
    }

    public String getOriginalReturnType() {
        return defaultControllerMethod.getReturnType();
    }

    /**
     * Void gives an empty body, boolean gives "return false" and other primitives give
     * "return 0". Every other type gives "return null".
     */
    public String getSampleReturn() {
        String result = "return null";
        // These tests compare the whole type name, so only bare primitive names match;
        // "java.lang.Integer", for example, falls through to "return null".
        if (getReturnType().equals("void")) {
            result = "";
        } else if (getReturnType().equals("boolean")) {
            result = "return false";
        } else if (getReturnType().matches("int|long|short|byte|float|double|char")) {
            result = "return 0";
        }
        return result;
    }

    public Set<String> getProduces() {
        return defaultControllerMethod.getProduces();
    }

    public Set<String> getConsumes() {
        return defaultControllerMethod.getConsumes();
    }

    @Deprecated
    public boolean isReturnTypeEntity() {
        // Simple types are never entities. Otherwise the return class is loaded by name and
        // checked against ResourceNode, and a class that cannot be found gives false.
        if (LangPackUtils.isSimpleType(defaultControllerMethod.getReturnClass().getName())) {
            return false;
        }
        try {
            Class c = Class.forName(defaultControllerMethod.getReturnClass().getName());
            return ResourceNode.class.isAssignableFrom(c);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean isGenericType() {
        return isGenericType;
    }

    public boolean isSpecialPath() {
        // True when the path, without its leading slash, differs from the method's schema name.
        // For example, name "list" with path "/all" is special, but with path "/list" it is not.
        final String path = this.getPath();
        final String method = this.defaultControllerMethod.getName();
        boolean same = PicoUtils.eq(path, method);
        return !same;
    }

    public String getDescription() {
        return PicoUtils.isStringNotEmpty(defaultControllerMethod.getDescription()) ? defaultControllerMethod
                .getDescription() : "";
    }

    public Set<String> getImports() {
        // The union of return-type and parameter imports; parameters without a local type add
        // nothing. A HashSet is used, so the order is unspecified.
        Set<String> imports = new HashSet<String>();
        imports.addAll(this.returnLocalType.getImportStatements());
        for (ControllerClientParam cp : this.parameters) {
            if (null != cp.getLocalType()) {
                imports.addAll(cp.getLocalType().getImportStatements());
            }
        }
        return imports;
    }

    // TODO fix generic type
    private void convertReturyType() {
        final Class<?> returnType = LangPackUtils.classForName(defaultControllerMethod.getReturnClass().getName());
        final String genericTypeStr = defaultControllerMethod.getGenericReturnType().toString();
        if (defaultControllerMethod.getReturnClass().getName().length() != genericTypeStr.length()) {
            final String genericType = genericTypeStr.substring(defaultControllerMethod.getReturnClass().getName()
                    .length(), genericTypeStr.length() - 1);
            if (List.class.isAssignableFrom(returnType)) {
                this.returnLocalType = typeMapper.getListType(genericType);
            }

        }

    }

    /**
     * Automatically change the names of the parameter based a simply rule. Name the parameter by
     * the name of the object class with the first letter in lowercase: for example, File becomes
     * "file"; BigDecimal becomes "bigDecimal"; primitive types get the suffix "Value", so int
     * becomes "intValue". If multiple parameter has the same type, a sequence number starting
     * with zero will be added to the name.
     *
     */
    private void fixParameterNames() {

        // Setting startIndex to 1 keeps the main loop away from the first parameter once it has
        // been reserved as the contextual target.
        int startIndex = 0;

        // first rule : name first parameter to contextual target
        if (!parameters.get(0).isParamNameSet() && isContextual) {
            startIndex = 1;
            for (String nameCandidate : CONTEXTUAL_TARGET_PARAM_NAMES) {
                if (!isDuplicatedName(nameCandidate)) {
                    parameters.get(0).setName(nameCandidate);
                    break;
                }
            }
        }

        for (int i = startIndex; i < parameters.size(); i++) {
            ControllerClientParam cp = parameters.get(i);
            if (!cp.isParamNameSet()) {
                if ((0 == i) && isContextual) {
                    // this is the case where the existing target name is duplicated.
                }
                // Collects the other still-unnamed parameters whose type ends with this one's
                // type, or that would get the same guessed name. The whole group then shares one
                // base name with numbers added.
                List<Integer> sameTypeParamIndex = new ArrayList<Integer>();
                for (int j = 0; j < parameters.size(); j++) {
                    if (i != j && !parameters.get(j).isParamNameSet()) {
                        if (cp.getType().endsWith(parameters.get(j).getType())
                                || guessParamName(cp).equals(guessParamName(parameters.get(j)))) {
                            sameTypeParamIndex.add(j);
                        }
                    }
                }
                // Example trace: unnamed parameters File, File and int on a non-contextual method.
                // At i=0, index 1 matches, so they become "file0" and "file1". Index 1 is then
                // already named and skipped. At i=2 no unnamed peer remains, so it becomes
                // "intValue".
                if (sameTypeParamIndex.size() == 0) {
                    cp.setName(guessParamName(cp));
                } else {
                    String gussedName = guessParamName(cp);
                    int paramNo = 0;
                    cp.setName(gussedName + paramNo++);
                    for (Integer index : sameTypeParamIndex) {
                        parameters.get(index).setName(gussedName + paramNo++);
                    }
                }
            }
        }
    }

    private String guessParamName(ControllerClientParam cp) {
        // The guess comes from the class of the schema's declared type, not from the mapped local
        // type.
        Class<?> clazz = LangPackUtils.type2Class(cp.getDefaultControllerParameter().getType());
        if (clazz.isPrimitive()) {
            return LangPackUtils.lowerFirstCase(clazz.getSimpleName()) + "Value";
        } else {
            return LangPackUtils.lowerFirstCase(clazz.getSimpleName());
        }
    }

    private boolean isDuplicatedName(String name) {
        // Checks against current names, including those the validator already assigned.
        for (ControllerClientParam cp : parameters) {
            if (name.equals(cp.getName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        // Computed on the first call from the name, path, original return type and each
        // parameter's name, style and type, then reused. A rename after that first call therefore
        // leaves the value unchanged.
        if (null == this.hashCode) {
            final HashCodeBuilder builder = new HashCodeBuilder(17, 37);
            builder.append(this.name).append(this.getPath()).append(this.getOriginalReturnType());
            for (ControllerClientParam p : this.parameters) {
                builder.append(p.getName()).append(p.getStyle()).append(p.getType());
            }
            this.hashCode = builder.hashCode();
        }
        return hashCode;
    }

    public String getId() {
        StringBuilder sb = new StringBuilder();
        // Joins the HTTP method, the current name and the path filtered through LangPackUtils with
        // '_', so the id reflects any overload renaming done by the schema.
        sb.append(getMethod()).append("_").append(getName()).append("_")
                .append(LangPackUtils.filterOutNonLetterAndNumber(getPath(), Character.valueOf('_')));
        return sb.toString();
    }

}
