package com.priraro.model.impl;

import com.priraro.attributes.api.AttributeSchema;
import com.priraro.attributes.api.AttributeSchemaProvider;
import com.priraro.common.PlatformRuntimeException;
import com.priraro.common.api.Reference;
import com.priraro.config.common.ProviderHelper;
import com.priraro.i18n.PlatformLogMessages;
import com.priraro.model.annotations.Relates;
import com.priraro.model.annotations.RelatesTo;
import com.priraro.model.api.AttributeSchemaRegistry;
import com.priraro.model.api.Resource;
import com.priraro.model.api.ResourceSchemaManager;
import com.priraro.model.api.ResourceSchemaProvider;
import com.priraro.model.api.relations.RelationshipDefinitionBuilder;
import com.priraro.model.api.relations.RelationshipSchema;
import com.priraro.model.api.relations.RelationshipSchemaAppender;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Contains the logic to process ResourceSchemaProvider objects and register
 * them, verify for conflicts, etc.  Derived classes will provide actual
 * implementation of ResourceSchemaManager specific to different environments.
 */
public abstract class AbstractSchemaManager implements ResourceSchemaManager, AttributeSchemaRegistry {

  protected static final boolean DEBUG = true;

  /**
   * Flipped to true once, at the end of registerBeans; read without the lock as the fast path in
   * ensureBeansRgistered.
   */
  protected AtomicBoolean isReady = new AtomicBoolean(false);

  protected static class LAZY {
    static final LogMessages msgs = PlatformLogMessages.get(LogMessages.class);
  }


  @Inject
  protected List<Reference<ResourceSchemaProvider>> schemaProviders;

  @Inject
  protected List<Reference<AttributeSchemaProvider>> attributeSchemaProviders;
  
  /**
   * Filled by registerBeans and addAttributeSchema; getSupportedTypes and getSupportedClasses
   * return live key sets of these maps.
   */
  protected Map<String, ResourceSchemaProvider> schemaByTypeMap =
      new ConcurrentHashMap<String, ResourceSchemaProvider>();

  protected Map<Class<?>, ResourceSchemaProvider> schemaByClassMap =
      new ConcurrentHashMap<Class<?>, ResourceSchemaProvider>();

  /**
   * Also holds providers whose entity class cannot be loaded, keyed by entity type instead of
   * simple name.
   */
  protected Map<String, ResourceSchemaProvider> schemaBySimpleClassNameMap =
      new ConcurrentHashMap<String, ResourceSchemaProvider>();

  @Override
  public Set<String> getSupportedTypes() {
    ensureBeansRgistered();
    return schemaByTypeMap.keySet();
  }

  @Override
  public AttributeSchema getAttributeSchema(String type) {
    // getResourceSchemaProvider throws for an unknown type, so a null here only comes from an
    // override.
    final ResourceSchemaProvider rsp = getResourceSchemaProvider(type);
    return null == rsp ? null : rsp.getAttributeSchema();
  }

  @Override
  public Set<Class<?>> getSupportedClasses() {
    ensureBeansRgistered();
    return schemaByClassMap.keySet();
  }
  
  @Override
  public Collection<ResourceSchemaProvider> getAllSchemas() {
    // Returns a copy; changing it does not affect the registered schemas.
    ensureBeansRgistered();
    return new ArrayList<ResourceSchemaProvider>(schemaByTypeMap.values());
  }

  @Override
  public ResourceSchemaProvider getResourceSchemaProvider(String type) {
    ensureBeansRgistered();
    ResourceSchemaProvider provider = schemaByTypeMap.get(type);
    if (provider == null) {
      throw new IllegalArgumentException("The specified type is not a registered ResourceNode:" + type);
    }
    return provider;
  }

  @Override
  public ResourceSchemaProvider getSchema(Class<?> clazz) {
    ensureBeansRgistered();
    return getProviderForClass(clazz);
  }

  @Override
  public List<ResourceSchemaProvider> getSchemas(String type) {
    ensureBeansRgistered();
    ResourceSchemaProvider provider = getResourceSchemaProvider(type);
    // now find the interfaces or extensions to this class....
    Class<?> baseInterface = getNodeClassForName(provider.getAttributeSchema().getEntityClass());
    if (baseInterface == null) {
      List<ResourceSchemaProvider> result = new ArrayList<ResourceSchemaProvider>();
      result.add(provider);
      return result;
    }
    // Includes the provider for the class itself and for every registered subclass or
    // implementation of it.
    return getSchemas(baseInterface);
  }

  @Override
  public List<ResourceSchemaProvider> getSchemas(Class<?> baseInterface) {
    ensureBeansRgistered();
    List<ResourceSchemaProvider> result = new ArrayList<ResourceSchemaProvider>();
    for (Entry<Class<?>, ResourceSchemaProvider> entry : schemaByClassMap.entrySet()) {
      if (baseInterface.isAssignableFrom(entry.getKey())) {
        result.add(entry.getValue());
      }
    }
    return result;
  }

  private void ensureBeansRgistered() {
    // Once ready, callers skip the lock entirely.
    if (!isReady.get()) {
      registerBeans();
    }
  }

  /**
   * Synchronized on this; the recheck below makes concurrent first calls register only once.
   */
  protected synchronized void registerBeans() {
    // Check again under the lock that registration has not been done
    if (isReady.get()) {
      return; // does nothing if another thread did this while we were waiting...
    }

    // Collection names are compared only among providers handled in this pass.
    Map<String, ResourceSchemaProvider> localSchemaByCollectionMap =
        new HashMap<String, ResourceSchemaProvider>();

    // Resource schema providers go first, then attribute schema providers; on a duplicate type the
    // first registered is kept, so the former take precedence.
    for (Reference<ResourceSchemaProvider> ref : schemaProviders) {
      ResourceSchemaProvider provider = ref.get();
      processOneProvider(localSchemaByCollectionMap, provider);
    }

    for (Reference<AttributeSchemaProvider> ref : attributeSchemaProviders) {
      final AttributeSchema attributeSchema = ref.get().getAttributeSchema();
      // Attribute-only schemas are wrapped with a null relationship schema.
      ResourceSchemaProvider provider = new ResourceSchemaProvider() {
        @Override
        public RelationshipSchema getRelationshipSchema() {
          return null;
        }
        @Override
        public AttributeSchema getAttributeSchema() {
          return attributeSchema;
        }
      };

      processOneProvider(localSchemaByCollectionMap, provider);
    }

    // Add relationship links for embedded types
    for (Entry<Class<?>, ResourceSchemaProvider> entry : schemaByClassMap.entrySet()) {
      // Only Resource classes receive relationships, but any registered class may be on the target
      // side.
      if (!Resource.class.isAssignableFrom(entry.getKey())) {
        // we are only interested in Resource classes here....
        continue;
      }
      // The relationship schema must implement RelationshipSchemaAppender, or this cast throws
      // ClassCastException.
      RelationshipSchemaAppender toAddTo = RelationshipSchemaAppender.class.cast(entry.getValue().getRelationshipSchema());
      // Every ordered pair is visited, including a class with itself: 10 registered classes give
      // 100 inner iterations.
      for (Entry<Class<?>, ResourceSchemaProvider> innerEntry : schemaByClassMap.entrySet()) {

        // Look for relationship based on the entityClass
        // Did we find the class used in this relationship extended from our entityClass.
        // then add a relationship to the array based on the toType
        
        // here we use the entry class to see if the entry represents a class we support relationship for.
        // now we need to find out which classes this other entry supports and see if them inherit from our entity class....
        // if they do then we add a relationship to that collection.
        // TODO we need to see if we've already added that particular field (validate this.)
        
        for (Class<?> clazz : ProviderHelper.getInstance().supportedTargetsOf(innerEntry.getKey())) {
          // A link is added when a target the inner class supports is the outer class or a
          // supertype of it; it is named after the inner collection and is always multi-valued and
          // owning.
          if (clazz.isAssignableFrom(entry.getKey())) {
            // found something....
            RelationshipDefinitionBuilder rdb = toAddTo.getDefinitionBuilder();
            rdb.name(innerEntry.getValue().getAttributeSchema().getCollection());
            rdb.fromEntityClass((Class<? extends Resource>)entry.getKey());
            rdb.toEntityClass((Class<? extends Resource>)innerEntry.getKey());
            rdb.multiValued(true); // TODO determine this dynamically?
            rdb.ownership(true); // TODO determin this dynamically?
            rdb.build();
            System.out.println("Added relationship to(supported):" + toAddTo + ":" + rdb);
          }
        }
        // Look for @RelatesTo annotation on the class being processed at the outer level
        RelatesTo relatesTo = innerEntry.getKey().getAnnotation(RelatesTo.class);
        if (relatesTo != null) {
          processRelatesTo(entry, toAddTo, innerEntry, relatesTo);
        }
        // Look for @Relates annotation on the class being processed at the outer level
        Relates relates = innerEntry.getKey().getAnnotation(Relates.class);
        if (relates != null) {
          RelatesTo[] relateTos = relates.value();
          for (RelatesTo relatesTo2 : relateTos) {
            processRelatesTo(entry, toAddTo, innerEntry, relatesTo2);
          }
        }
      }
    }

    // OK - we are ready now....
    // Threads waiting on the lock will see this and not register again.
    isReady.set(true);
    // Runs once, still under the lock, after isReady is already true.
    finishRegistration(); // an opportunity for extensions to do fixups after registration.
  }

  protected void processOneProvider(
      Map<String, ResourceSchemaProvider> localSchemaByCollectionMap,
      ResourceSchemaProvider provider) {
    LAZY.msgs.processingBean(provider);
    // A duplicate type keeps the first provider and only calls the hook; the collection and class
    // checks still run for the new provider.
    String entityType = provider.getAttributeSchema().getType();
    ResourceSchemaProvider existingType = schemaByTypeMap.get(entityType);
    if (existingType != null) {
      // this is a real problem.
      String existingClass = existingType.getAttributeSchema().getEntityClass();
      String newClass = provider.getAttributeSchema().getEntityClass();
      handleDuplicatedBeanTypeError(entityType, existingClass, newClass);
   } else {
      schemaByTypeMap.put(entityType, provider);
    }
    String collectionName = provider.getAttributeSchema().getCollection();
    ResourceSchemaProvider existingCollection = localSchemaByCollectionMap.get(collectionName);
    if (existingCollection != null) {
      // this is a real problem
      String existingClass = existingCollection.getAttributeSchema().getEntityClass();
      String newClass = provider.getAttributeSchema().getEntityClass();
      handleDuplicatedCollection(entityType, existingCollection, existingClass,
          newClass);
    } else {
      localSchemaByCollectionMap.put(collectionName, provider);
    }
    String entityClassName = provider.getAttributeSchema().getEntityClass();
    // If the class cannot be loaded, the provider goes only into the simple-name map under its
    // entity type, so getSchema(Class) cannot find it.
    Class<?> nodeClass = getNodeClassForName(entityClassName);
    if (nodeClass != null) {
      ResourceSchemaProvider classBasedProvider =
          schemaByClassMap.get(nodeClass);
      if (classBasedProvider != null) {
        // this is a real problem....
        // TODO handle better
        // Now we cant use class as identity
        String registeredType = classBasedProvider.getAttributeSchema().getType();
        handleDuplicatedClass(classBasedProvider.getAttributeSchema().getEntityClass(), entityClassName, registeredType);
      } else {
        schemaByClassMap.put(nodeClass, provider);
      }
      ResourceSchemaProvider nameBasedProvider =
          schemaBySimpleClassNameMap.get(nodeClass.getSimpleName());
      // Classes in different packages with the same simple name collide here; the first one is
      // kept.
      if (nameBasedProvider != null) {
        // this is a real problem....
        // TODO handle better
          handleDuplicatedSimpleClassName(nameBasedProvider.getAttributeSchema().getEntityClass(), nodeClass.getSimpleName(), nodeClass.getName());
        } else {
        schemaBySimpleClassNameMap.put(nodeClass.getSimpleName(), provider);
      }
    } else {
      schemaBySimpleClassNameMap.put(entityType, provider);
    }
  }

  /**
   * To Be Overridden if something special was to happen first time those events occurs
   */
  protected void handleDuplicatedBeanTypeError(String entityType,
       String existingClass, String newClass) {
  // do nothing per default
  }

  /**
   * To Be Overridden if something special was to happen first time those events occurs
   */
  protected void handleDuplicatedClass(String existingClass,
       String newClass, String registeredType) {
   // do nothing per default
  }

  /**
   * To Be Overridden if something special was to happen first time those events occurs 
   */
  protected void handleDuplicatedSimpleClassName(String existingClass,
       String simpleClassName, String newClass) {
   // do nothing per default
  }

  /**
   * To Be Overridden if something special was to happen first time those events occurs 
   */
  protected void handleDuplicatedCollection(String entityType,
      ResourceSchemaProvider existingCollection, String existingClass, String newClass) {    
   // do nothing per default
  }


  /**
   * Called once per completed registration, while holding the lock.
   */
  protected void finishRegistration() {
    // to be overridden in extensions - default does nothing....
  }

  protected ResourceSchemaProvider getProviderForClass(Class<?> clazz) {
    ResourceSchemaProvider provider = schemaByClassMap.get(clazz);
    if (provider == null) {
      throw new IllegalArgumentException("The specified type is not a registered ResourceNode:" + clazz.getName());
    }
    return provider;
  }

  protected Class<?> getNodeClassForName(String className) {
    // Null or unloadable names give null; Class.forName here resolves through the loader that
    // defined AbstractSchemaManager.
    if (className == null) {
      return null;
    }
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e1) {
      return null;
    }
  }

  /**
   * Parse the information from @RelatesTo annotation to update the relationship schema if
   * needed.
   * @param entry The class being processed on the outer loop
   * @param toAddTo The relationship schema to update
   * @param innerEntry the innerEntry provider being processed at the inner loop.
   * @param relatesTo the relatesTo data from the @RelatesTo annotation present on the provider.
   */
  protected void processRelatesTo(Entry<Class<?>, ResourceSchemaProvider> entry,
      RelationshipSchemaAppender toAddTo, Entry<Class<?>, ResourceSchemaProvider> innerEntry,
      RelatesTo relatesTo) {
    // Look for relationship based on the entityClass
    // Did we find the class used in this relationship extended from our entityClass.
    // then add a relationship to the array based on the toType
    // TODO we need to handle the case where there is more than one!
    String typeString = relatesTo.type();
    String nameString = relatesTo.relation();
    Class<?> targetClass = relatesTo.entityClass(); 
    // A non-empty type replaces entityClass; an unknown type throws PlatformRuntimeException.
    if (typeString.length() != 0) {
      targetClass = getEntityClassForType(typeString);
      if (targetClass == null) {
        // TODO handle better...
        throw new PlatformRuntimeException("Missing Type for:" + typeString);
      }
    }
    if (targetClass.isAssignableFrom(entry.getKey())) {
      // found something....
      RelationshipDefinitionBuilder rdb = toAddTo.getDefinitionBuilder();
      // An empty relation name falls back to the inner provider's collection name.
      if (nameString.equals("")) {
        rdb.name(innerEntry.getValue().getAttributeSchema().getCollection());
      } else {
        rdb.name(nameString);
      }
      rdb.fromEntityClass((Class<? extends Resource>)entry.getKey());
      rdb.toEntityClass((Class<? extends Resource>)innerEntry.getKey());
      rdb.multiValued(relatesTo.multiValued());
      rdb.ownership(relatesTo.ownership());
      rdb.from(relatesTo.from());
      rdb.build();
      System.out.println("Added relationship to(relatesto):" + toAddTo + ":" + rdb);
    } 
  }

  /**
   * Get class from attribute type.
   */
  protected Class getClassForType(String type) {
    // Null when the type is unregistered or its class cannot be loaded; getEntityClassForType
    // turns both into an exception.
    ResourceSchemaProvider provider = schemaByTypeMap.get(type);
    if (provider == null) {
      return null;
    }
    String className = 
      provider.getAttributeSchema().getEntityClass();
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e1) {
      return null;
    }    
  }

  
  /**
   * Get Entity class from attribute type.
   */
  protected Class<? extends Resource> getEntityClassForType(String type) {
    Class<? extends Resource> toReturn = getClassForType(type);
    if (toReturn == null) {
      throw new PlatformRuntimeException("Missing Type for:" + type);
    }
    return toReturn;
  }

  @Override
  public boolean isReady() {
    return isReady.get();
  }

  @Override
  public synchronized void addAttributeSchema(AttributeSchema attributeSchema) {
    String type = attributeSchema.getType();
    // A duplicate type throws here, whereas registerBeans passes it to
    // handleDuplicatedBeanTypeError.
    if (schemaByTypeMap.containsKey(type)) {
      throw new IllegalArgumentException(String.format("Attribute schema for type:%s is already registered", type));
    }
    final AttributeSchema finalAttributeSchema = attributeSchema;
    ResourceSchemaProvider provider = new ResourceSchemaProvider() {
      @Override
      public RelationshipSchema getRelationshipSchema() {
        return null;
      }
      @Override
      public AttributeSchema getAttributeSchema() {
        return finalAttributeSchema;
      }
    };

    // A fresh map, so collection names are not compared with earlier registrations.
    Map<String, ResourceSchemaProvider> localSchemaByCollectionMap = new HashMap<String, ResourceSchemaProvider>();
    // Relationship links are built only in registerBeans, so a schema added after registration
    // gets none.
    processOneProvider(localSchemaByCollectionMap, provider);
  }

  @Override
  public boolean removeAttributeSchema(String type) {
    // TODO consider removal of the attribute schema
    return false;
  }
}
