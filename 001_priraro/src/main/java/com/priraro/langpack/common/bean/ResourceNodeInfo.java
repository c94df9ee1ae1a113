/*
 * Builds, from one resource schema, what a generator needs to write an entity bean: its type and
 * class names, its parent types, a sorted field list and a set of imports. The main constructor
 * does all the work in order. It resolves the entity class, collects parent local types when the
 * validator supports inheritance, turns schema attributes into fields (dropping any a parent
 * schema already declares), and sorts the fields by name. The getters only read that state, except
 * getImports, which builds its set on the first call and keeps it.
 */
package com.priraro.langpack.common.bean;

import com.priraro.attributes.api.AttributeType;
import com.priraro.common.PlatformRuntimeException;
import com.priraro.i18n.PlatformLogMessages;
import com.priraro.langpack.common.AbstractField;
import com.priraro.langpack.common.AbstractTypeMapper;
import com.priraro.langpack.common.LangPackLogger;
import com.priraro.langpack.common.LangPackUtils;
import com.priraro.langpack.common.LangValidator;
import com.priraro.langpack.common.LocalTypeInfo;
import com.priraro.model.api.ResourceSchemaProvider;
import com.priraro.model.api.SimpleSchemaManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class ResourceNodeInfo {
    static final LangPackLogger msgs = PlatformLogMessages.get(LangPackLogger.class);

    private Class<?> clazz;
    private List<AbstractField<?>> fields;
    private Set<String> imports;
    private LinkedList<LocalTypeInfo> parentBeansInfo = new LinkedList<LocalTypeInfo>();
    private String entityType;
    private String entityClassName;

    private AbstractTypeMapper typeMapper;
    private LangValidator langValidator;
    private ResourceSchemaProvider schema;
    private SimpleSchemaManager entitySchemaManager;
    private NodeManager nodeManager;

    public ResourceNodeInfo(ResourceSchemaProvider schema, AbstractTypeMapper typeMapper,
            LangValidator langValidator, SimpleSchemaManager entitySchemaManager, NodeManager nodeManager) {
        this.schema = schema;
        this.typeMapper = typeMapper;
        this.langValidator = langValidator;
        this.entitySchemaManager = entitySchemaManager;
        this.nodeManager = nodeManager;

        // When the schema names no entity class, clazz stays null and the class name falls back to
        // the type, so getFqClassName then returns "".
        entityType = schema.getAttributeSchema().getType();
        if (null != schema.getAttributeSchema().getEntityClass()) {
            clazz = LangPackUtils.classForName(schema.getAttributeSchema().getEntityClass());
            entityClassName = schema.getAttributeSchema().getEntityClass();
        } else {
            entityClassName = entityType;
        }

        // The parent list is fetched even when inheritance is off because
        // convertAttributesToFields takes it as an argument, but that method only consults it when
        // the validator supports inheritance.
        LinkedList<Class<?>> parentNodes =
                LangPackUtils.getParentNode(schema.getAttributeSchema().getEntityClass(), typeMapper);
        if (langValidator.supportInheritance()) {
            if (parentNodes.size() > 0) {
                for (Class<?> p : parentNodes) {
                    parentBeansInfo.add(typeMapper.getSimpleLocalType(p));
                }
            } else {
                // With no explicit parents, the mapper's default resource node type becomes the
                // single parent, if the mapper provides one; otherwise the list stays empty.
                LocalTypeInfo defaultParent = typeMapper.getResourceNodeType();
                if (null != defaultParent) {
                    parentBeansInfo.add(typeMapper.getResourceNodeType());
                }
            }
        }
        // This call creates the fields list, so it has to run before the sort below.
        convertAttributesToFields(parentNodes);

        // now sort the fields based on name
        Collections.sort(fields, attributeComparator);
    }

    /**
     * Sets only the two names, with the class name falling back to the type when entityClass is
     * null. Schema, mapper, validator and fields stay null, so getters that read them need an
     * instance made by the other constructor.
     */
    public ResourceNodeInfo(String entityType, String entityClass) {
        this.entityType = entityType;
        this.entityClassName = null != entityClass ? entityClass : entityType;
    }

    /**
     * For example ,for type "block",it will return block
     */
    public String getEntityType() {
        return entityType;
    }

    /**
     * For example ,for type "block",it will return blocks
     */
    public String getEntityCollection() {
        return schema.getAttributeSchema().getCollection();
    }

    public String getEntityClassName() {
        // With namespace mapping the result is the mapper's namespace for the class followed by
        // its simple name; otherwise it is just the simple name.
        return (langValidator.supportNamespaceMapping()) ? typeMapper.getNamespace(entityClassName)
                + LangPackUtils.getSimpleClassName(entityClassName) : LangPackUtils
                .getSimpleClassName(entityClassName);
    }

    public LinkedList<LocalTypeInfo> getParentBeansInfo() {
        return parentBeansInfo;
    }

    public String getDescription() {
        return (null != schema.getAttributeSchema().getDescription()) ? schema.getAttributeSchema().getDescription() : "";
    }

    public List<AbstractField<?>> getFields() {
        return Collections.unmodifiableList(fields);
    }

    public List<AbstractField<?>> getFieldsOfType(Class<?> type) {
        List<AbstractField<?>> result = new ArrayList<AbstractField<?>>();
        for (AbstractField<?> f : fields) {
            // Uses exact class equality, so fields whose actual class is a subclass of type are
            // not returned.
            if (f.getActualClass().equals(type)) {
                result.add(f);
            }
        }
        return result;
    }

    /**
     * This returns the packages imports
     *
     * @return the imports of fields, multi-valued attributes and parents
     */
    public Set<String> getImports() {
        // Built on the first call and reused afterwards. The TreeSet keeps the merged imports
        // sorted and without duplicates.
        if (null == imports) {
            imports = new TreeSet<String>();
            imports.addAll(getFieldImports());
            imports.addAll(getMultiValuedAttributeImports());
            imports.addAll(getParentsImports());
        }
        return imports;
    }

    public Class<?> getClazz() {
        return clazz;
    }

    public String getFqClassName() {
        return (null != clazz) ? clazz.getName() : "";
    }

    /**
     * This converts the attributes to fields.
     *
     * @param parentNodes
     */
    private void convertAttributesToFields(LinkedList<Class<?>> parentNodes) {
        fields = new ArrayList<AbstractField<?>>();
        Collection<AttributeType<?>> attributes = schema.getAttributeSchema().getAttributes();

        for (AttributeType<?> att : attributes) {
            // Attributes that a parent schema already declares are skipped only when inheritance
            // is supported, so the bean inherits them rather than redeclaring them.
            if (langValidator.supportInheritance()
                    && isAttributeDefinedInParent(att, parentNodes,
                            schema.getAttributeSchema().getEntityClass())) {
                continue;
            }
            try {
                AbstractField af = typeMapper.attribute2Field(att, langValidator);
                // Important : only non-common fields should be generated into the bean
                if (!af.isCommonField()) {
                    fields.add(af);
                }
            } catch (PlatformRuntimeException ex) {
                // log the error, and ignore this attribute for now
                msgs.attributeNotMapped(schema.getAttributeSchema().getEntityClass(), att.getName());
                // skip this and continue
            }
        }
    }

    /**
     * This is used by auto inheritance. Check if the attributes defined in entity are already
     * defined in parent classes. For example, given Block extends ResourceNode, if block has
     * createdBy attributes, it should be omitted since ResourceNode has already createdBy
     * attributes
     *
     * @param att
     * @param parentNodes
     * @param entityName
     * @return true is the attribute is already defined in parent classes
     */
    private boolean isAttributeDefinedInParent(AttributeType<?> att, LinkedList<Class<?>> parentNodes,
            String entityName) {

        // A null or empty parent list means there is nothing to inherit from.
        if (null == parentNodes || parentNodes.size() == 0) {
            return false;
        }

        for (Class<?> parentNode : parentNodes) {
            // Parents the mapper cannot map to an entity name are passed over. The local
            // entityType and schema shadow the fields, so the lookup below reads the parent's
            // schema, not this entity's.
            String entityType = typeMapper.getEntityName(parentNode.getName());
            if (null != entityType) {
                ResourceSchemaProvider schema = entitySchemaManager.getResourceSchemaProvider(entityType);

                Collection<AttributeType<?>> atts = schema.getAttributeSchema().getAttributes();
                for (AttributeType<?> a : atts) {
                    // Matching is by attribute name only; the types are not compared, and the
                    // first match ends the search.
                    if (a.getName().equals(att.getName())) {
                        System.out.println(" Attribute " + entityName + "." + a.getName()
                                + " is already defined in parent node " + parentNode.getSimpleName());
                        return true;
                    }
                }
            } // end if null
        } // end for loop

        return false;
    }

    public Set<String> getFieldImports() {
        // An empty field list gives an immutable empty set. Otherwise the result is the union of
        // each field's imports, and fields that return null add nothing.
        if (fields.isEmpty()) {
            return Collections.emptySet();
        }
        Set<String> result = new TreeSet<String>();
        for (AbstractField<?> f : fields) {
            if (null != f.getImport()) {
                result.addAll(f.getImport());
            }
        }
        return result;
    }

    public Set<String> getMultiValuedAttributeImports() {
        if (fields.isEmpty()) {
            return Collections.emptySet();
        }
        Set<String> result = new TreeSet<String>();
        for (AbstractField<?> f : fields) {
            // Only multi-valued fields contribute here, adding the imports of their component
            // type.
            if (f.isMultiValued()) {
                result.addAll(f.getComponentTypeImport());
            }
        }
        return result;
    }

    public Set<String> getParentsImports() {
        if (parentBeansInfo.isEmpty()) {
            return Collections.emptySet();
        }
        Set<String> result = new TreeSet<String>();
        // Each parent type adds its own import statements, so the generated bean can reference the
        // types it extends.
        for (LocalTypeInfo p : parentBeansInfo) {
            result.addAll(p.getImportStatements());
        }
        return result;
    }

    /**
     * Instance field initialisers run before the constructor body, so this comparator already
     * exists when the constructor sorts the fields. Names are ordered with String.compareTo, which
     * is case-sensitive: "Zone" sorts before "alpha".
     */
    protected Comparator<AbstractField> attributeComparator = new Comparator<AbstractField>() {
        @Override
        public int compare(AbstractField c1, AbstractField c2) {
            return c1.getName().compareTo(c2.getName());
        }
    };

}
