/*
 * Converts a controller schema into the client-side view used for generation: the interface name,
 * a list of ControllerClientMethod wrappers sorted by name and then path, and the union of their
 * imports. Every method is treated as contextual whenever the schema lists any supported type. For
 * target languages without overloading, methods that share a name get a numeric suffix after
 * sorting, so the list keeps the order of the old names.
 */
package com.priraro.langpack.common.controller;

import com.priraro.common.MVMap;
import com.priraro.controller.schema.spi.ControllerMethod;
import com.priraro.controller.schema.spi.ControllerSchema;
import com.priraro.controller.schema.spi.ControllerSchemaFactory;
import com.priraro.langpack.common.AbstractTypeMapper;
import com.priraro.langpack.common.LangPackUtils;
import com.priraro.langpack.common.LangValidator;
import com.priraro.langpack.common.LogMessagesSingleton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ControllerClientSchema {

    private ControllerSchemaFactory controllerSchemaFactory;
    private final ControllerSchema defaultControllerSchema;
    private final AbstractTypeMapper typeMapper;
    private String interfaceClassFQName;
    private String interfaceClassName;
    private List<ControllerClientMethod> controllerClientMethods;
    private LangValidator langValidator;

    /**
     * 
     * @param controllerSchemaFactory
     * @param controllerSchema
     * @param typeMapper
     * @param langValidator
     */
    public ControllerClientSchema(ControllerSchemaFactory controllerSchemaFactory,
            ControllerSchema controllerSchema, AbstractTypeMapper typeMapper, LangValidator langValidator) {
        this.controllerSchemaFactory = controllerSchemaFactory;
        this.defaultControllerSchema = controllerSchema;
        this.typeMapper = typeMapper;
        this.langValidator = langValidator;
        this.interfaceClassFQName = this.defaultControllerSchema.getInterfaceClassName();
        // With namespace mapping the interface name is the mapper's namespace followed by the
        // simple name; otherwise it is just the simple name.
        this.interfaceClassName = (langValidator.supportNamespaceMapping()) ? typeMapper
                .getNamespace(interfaceClassFQName) + LangPackUtils.getSimpleClassName(interfaceClassFQName)
                : LangPackUtils.getSimpleClassName(interfaceClassFQName);
        this.controllerClientMethods = new ArrayList<ControllerClientMethod>();
        // Groups the methods under their original names, so that overloads can be found after the
        // loop.
        MVMap<String, ControllerClientMethod> mvMap = new MVMap<String, ControllerClientMethod>(comparator);
        for (ControllerMethod cm : this.defaultControllerSchema.getMethods()) {
            LogMessagesSingleton.get().logConvertingControllerMethod(interfaceClassFQName, cm.getName());
            ControllerClientMethod m = new ControllerClientMethod(cm, typeMapper, this.defaultControllerSchema
                    .getSupportedTypes().size() > 0, langValidator);
            this.controllerClientMethods.add(m);
            mvMap.add(m.getName(), m);
            LogMessagesSingleton.get().logConvertedControllerMethod(interfaceClassFQName, m.getName(), m);
        }
        // Sorting happens before renaming, so the order reflects the original names.
        Collections.sort(this.controllerClientMethods, comparator);
        // rename if method overload is not supported
        if (!langValidator.supportMethodOverload()) {
            for (String key : mvMap.keySet()) {
                List<ControllerClientMethod> methods = mvMap.get(key);
                // Each group of two or more gets suffixes starting at 1: two methods named "get"
                // become "get1" and "get2". A name used once keeps its original form.
                if (methods.size() > 1) {
                    for (int i = 0; i < methods.size(); i++) {
                        ControllerClientMethod m = methods.get(i);
                        m.setName(m.getName() + (i + 1));
                    }
                }
            }
        }

    }

    public String getInterfaceClassFQName() {
        return interfaceClassFQName;
    }

    public String getInterfaceClassName() {
        return this.interfaceClassName;
    }

    public List<ControllerClientMethod> getMethods() {
        return Collections.unmodifiableList(controllerClientMethods);
    }

    public Set<String> getImports() {
        Set<String> imports = new HashSet<String>();
        for (ControllerClientMethod cm : this.controllerClientMethods) {
            imports.addAll(cm.getImports());
        }
        return imports;
    }

    public ControllerSchema getDefaultControllerSchema() {
        return defaultControllerSchema;
    }

    @Override
    public String toString() {
        return this.defaultControllerSchema.getInterfaceClassName() + ":"
                + this.defaultControllerSchema.getMethods();
    }

    /**
     * Equal names fall back to comparing paths, so overloads sort by path. As an instance field
     * initialiser it is set before the constructor body uses it.
     */
    protected Comparator<ControllerClientMethod> comparator = new Comparator<ControllerClientMethod>() {
        @Override
        public int compare(ControllerClientMethod c1, ControllerClientMethod c2) {
            return c1.getName().equals(c2.getName())?c1.getPath().compareTo(c2.getPath()):c1.getName().compareTo(c2.getName());
        }
    };

}
