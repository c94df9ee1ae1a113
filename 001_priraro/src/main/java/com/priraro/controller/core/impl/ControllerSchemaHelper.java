/*
 * Builds reflective metadata for controller methods: their names and default paths, whether they
 * count as safe or idempotent, short type names, and one ControllerParams description per
 * parameter. extractParams walks a method's parameters in order and hands each one to
 * createCatchAllParam, for a ControllerInvocationContext, or to extractParam. extractParam reads
 * annotations through the shared static ProviderHelper, unwraps Reference and Collection types,
 * and merges extra details from ParamInfoProvider services. It then validates the result and
 * freezes it. Resource type and collection names come from the injected ResourceSchemaManager when
 * it yields one, and otherwise from static fields read by reflection.
 */
package com.priraro.controller.core.impl;

import com.priraro.api.MagnetUri;
import com.priraro.attributes.api.AttributeType;
import com.priraro.attributes.common.UnknownAttributeTypeException;
import com.priraro.common.PlatformRuntimeException;
import com.priraro.common.SimpleReference;
import com.priraro.common.api.IterableResource;
import com.priraro.common.api.Reference;
import com.priraro.config.common.NamedHandler;
import com.priraro.config.common.ProviderHelper;
import com.priraro.controller.spi.CollectionClass;
import com.priraro.controller.spi.ControllerInvocationContext;
import com.priraro.controller.spi.ControllerParams;
import com.priraro.controller.spi.Idempotent;
import com.priraro.controller.spi.ParamInfo;
import com.priraro.controller.spi.ParamInfoProvider;
import com.priraro.controller.spi.ReferenceClass;
import com.priraro.controller.spi.Safe;
import com.priraro.core.api.Services;
import com.priraro.i18n.PlatformLogMessages;
import com.priraro.inject.Optional;
import com.priraro.model.api.Resource;
import com.priraro.model.api.ResourceNode;
import com.priraro.model.api.ResourceSchemaManager;
import com.priraro.model.api.ResourceSchemaProvider;
import com.priraro.model.api.common.AttributeTypeBuilderFactory;
import com.priraro.model.spi.marshallers.Marshaller;
import com.priraro.model.spi.marshallers.MarshallerManager;

import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

/**
 * This helper class for {@link ControllerSchema} is a singleton making accessible the back-end helper areas that {@link ControllerSchema} provides.
 */
@Singleton
public class ControllerSchemaHelper {
	/**
	 * Name required for, and given by default to, the first parameter of a controller that has
	 * supported targets; see extractParam.
	 */
	public static final String TARGET = "target";

	public static final String TARGET_PARAM_NAME = TARGET;
	//for the technical magnet.common helper access
	private static ProviderHelper helper =ProviderHelper.getInstance();

	
	/**
	 * Used only by canMarshall to ask whether a parameter type has a marshaller.
	 */
	@Inject
	private Reference<MarshallerManager> marshallerManagerRef;
	
	/**
	 * Used by extractParam to look up a ParamInfoProvider for each parameter annotation.
	 */
	@Inject
	private Reference<Services> servicesRef;

	/**
	 * When get() yields null, the name lookups fall back to the ENTITY_TYPE and ENTITY_COLLECTION
	 * static fields read by reflection.
	 */
	@Optional
	@Inject
	private Reference<ResourceSchemaManager> schemaManagerRef;

    /**
     * A name from NamedHandler that differs from the method name is returned unchanged. A name
     * equal to the method name counts as defaulted: it is replaced by the bean attribute name when
     * one exists, and is then prefixed with the declaring class. For example, method run on
     * com.x.C with no bean attribute name gives "com.x.C#run".
     */
    public static String getNameForController(Method m)
    {
        String nameToReturn = NamedHandler.nameOf(m);
        // An explicit name that happens to equal the method name cannot be told apart from a
        // default, so it also gets the prefix.
        boolean isDefaulted = nameToReturn.equals(m.getName());

        if(isDefaulted) {
            String option = NamedHandler.getBeanAttributeName(nameToReturn, true);
            if (null != option) {
                nameToReturn = option;
            }

            nameToReturn = m.getDeclaringClass().getName() + "#" + nameToReturn;
        }

        return nameToReturn;
    }

    // Like getNameForController, but without the declaring class prefix
    public static String getDefaultPathForMethod(Method m)
    {
        String nameToReturn = NamedHandler.nameOf(m);
        boolean isDefaulted = nameToReturn.equals(m.getName());

        if(isDefaulted) {
            String option = NamedHandler.getBeanAttributeName(nameToReturn, true);
            if (null != option) {
                nameToReturn = option;
            }
        }

        return nameToReturn;
    }


	/**
	 * Holder class, so the log messages are created only when a warning is first logged.
	 */
	public static class LAZY
	{
		public static final LogMessages LOG = PlatformLogMessages.get(LogMessages.class);
	}

	/**
	 * Checks run in order: void, then IterableResource, then List, then the attribute type
	 * builder. A class that is both an IterableResource and a List therefore gets
	 * "magnet-iterable".
	 */
	public static String getShortTypeName(Class<?> c) {
		if((void.class == c)) {
			return void.class.getName();
		}
		if (IterableResource.class.isAssignableFrom(c)){
			return "magnet-iterable";
		}

		if(List.class.isAssignableFrom(c))
		{
			return AttributeType.Type.LIST.getMarshalledName();
		}

		// Types the attribute builder rejects, through either exception, fall back to the fully
		// qualified class name.
		try {
			Class<?> componentClass = null;
			AttributeType<?> attrType = AttributeTypeBuilderFactory.getAttributeTypeBuilder(c,componentClass).build();
			return attrType.getActualType().getMarshalledName();
		} catch (AssertionError ae) {
			// not something we could only marshall
			return c.getName();
		} catch (UnknownAttributeTypeException e) {
			return c.getName();
		}
	}
	
	/**
	 * Tries a public static ENTITY_COLLECTION field first, including inherited ones, then a
	 * non-public field declared on the class itself. Any failure, including a non-static or
	 * non-String field, falls through to the class's simple name.
	 */
	public static String getCollectionUsingReflection(Class<? extends ResourceNode> c) {
		String name;
		try {
			Field fld = c.getField("ENTITY_COLLECTION");
			name = (String) fld.get(null);
		} catch(Exception e) {
			try {
				Field fld = c.getDeclaredField("ENTITY_COLLECTION");
				fld.setAccessible(true);
				name = (String) fld.get(null);
			} catch (Exception e2) {
				name = c.getSimpleName();
			}
		}
		return name;
	}

	/**
	 * Anything safe also counts as idempotent, so a method with neither annotation still passes
	 * when isSafe does.
	 */
	public static boolean isIdempotent(Method m)
	{
		Idempotent idempotent = (Idempotent) helper.getMethodAnnotation(Idempotent.class, m);
		if(null != idempotent)
		{
			return true;
		}
		idempotent = (Idempotent) helper.getClassAnnotation(Idempotent.class,m.getDeclaringClass());
		if(null != idempotent)
		{
			return true;
		}
		
		return isSafe(m);
	}
	
	/**
	 * Method annotations take precedence over class annotations, which take precedence over the
	 * naming convention. The prefix test is plain text, so "isolate" and "getaway" also count as
	 * safe.
	 */
	public static boolean isSafe(Method m)
	{
		Safe safe = (Safe) helper.getMethodAnnotation(Safe.class,m);
		if(null != safe)
		{
			return true;
		}

		safe = (Safe) helper.getClassAnnotation(Safe.class,m.getDeclaringClass());
		if(null != safe)
		{
			return true;
		}

		String name = m.getName();

		if (name.startsWith("get")) return true;
		if (name.startsWith("is")) return true;

		return false;
	}

	public static Class<?> handledReference(String methodName, Class<?> classOrReference, Type genericReturnType, Reference<Annotation[]> methodAnnotations) {
		if (Reference.class.isAssignableFrom(classOrReference)) {
			Class<?> referencedClazz = null;
			ReferenceClass referenceClassAnno = findReferenceClass(methodAnnotations.get());
			if (referenceClassAnno!=null) {
				referencedClazz = referenceClassAnno.clazz();
			} else {
				referencedClazz = getTypeParameter(genericReturnType);
			}

			if (referencedClazz!=null) {
				return referencedClazz;
			} else {
				LAZY.LOG.referenceParamsRequireReferenceReturnType(methodName);
			}
		}
		return classOrReference;
	}	

	/**
	 * Appends one entry to params per declared parameter, in order. The return value is the OR of
	 * the incoming flag and each parameter's check, so once it is true it stays true. A method
	 * with no parameters returns the flag unchanged.
	 */
	public boolean extractParams(final Set<Class<? extends Resource>> supportedTargets, final Method method, boolean marshallable, List<ControllerParams> params) {
		int paramPosition = 0;

		for (Class<?> t : method.getParameterTypes())
		{
			// Short-circuit evaluation means canMarshall runs only when every earlier test is
			// false.
			marshallable = marshallable || (ControllerInvocationContext.class == t) || Serializable.class.isAssignableFrom(t) || canMarshall(t);

			ControllerParams param;
			
			if(ControllerInvocationContext.class == t) {
				// The length check rejects ControllerInvocationContext in any position whenever
				// the method has more than one parameter, so it is allowed only as the sole
				// argument.
				if((0 != paramPosition) || (method.getParameterTypes().length > 1))
				{
					throw new PlatformRuntimeException("only a single arg controller method taking " + 
							ControllerInvocationContext.class.getSimpleName() + " is allowed for method " + method);
				}

				// These annotations are logged as ignored, yet they are still passed on, so
				// @Optional and the description still apply to the catch-all param.
				Annotation[] annos = method.getParameterAnnotations()[paramPosition];
				if(annos.length > 0)
				{
					LAZY.LOG.annotationsIgnoredOnParameter(method, paramPosition);
				}

				param = createCatchAllParam(helper, annos);
			} else {
				param = extractParam(supportedTargets, method, paramPosition, t);
			}
			
			params.add(param);
			++paramPosition;
		}
		
		
		return marshallable;
	}
	
	
	/**
	 * Builds the parameter description for one parameter of a controller method.
	 * 
	 * @param method
	 * @param paramPosition
	 *                        position of the parameter, starting at 0
	 */
	public ControllerParams extractParam(final Set<Class<? extends Resource>> supportedTargets, final Method method, final int paramPosition, Class<?> t) {
		boolean isTheTarget = false;
		Set<String> supportedTypeNames = null;
		
		// Only position 0 of a controller with a non-empty target set becomes the target, and it
		// must be typed as MagnetUri.
		if (paramPosition==0 && supportedTargets!=null && !supportedTargets.isEmpty()) {
			isTheTarget = true;
			if (!MagnetUri.class.isAssignableFrom(t)) {
				throw new PlatformRuntimeException("The first parameter of a Contextual Controller must be an MagnetUri");
			}
			
			supportedTypeNames = getSupportedEntityTypeNames(supportedTargets);
		}

		// Re-reads the annotations through the helper on every get, so the stored param never
		// holds a fixed copy.
		SimpleReference<Annotation[]> annosRef = new SimpleReference<Annotation[]>(){
			@Override
			public Annotation[] get() {
				return helper.getParameterAnnotations(method)[paramPosition];
			}
		};

		
		Annotation[] annos = annosRef.get();


		boolean isOptional = null != helper.getAnnotation(Optional.class, annos);
		
		
		SimpleReference<String> descRef = new SimpleReference<String>() {
			@Override
			public String get() {
				return helper.descriptionOf(annosRef.get());
			}
		};
		
		// Stays null when there is no default, so consumers can tell "no default" apart from a
		// default value. When one exists, the reference re-derives it on each get.
		Reference<Object> defValRef;
		Object defVal = helper.defaultValueOf(annos, null);
		if(null == defVal)
		{
			defValRef = null;
		}
		else 
		{
			defValRef = new SimpleReference<Object>() {
				@Override
				public Object get() {
					return helper.defaultValueOf(annosRef.get(),null);
				}
			};
		}

		String name = null;
		Named named = (Named) helper.getAnnotation(Named.class, annos);
		if(named != null) {
			name = named.value();
		}

		// The target takes the name "target" when none is given. A different explicit name on the
		// target is an error. Other unnamed parameters stay null until the defaulting step after
		// the providers run.
		if (name==null) {
			if (isTheTarget) {
				name = TARGET_PARAM_NAME;
		}
		} else {
			if (isTheTarget && !TARGET_PARAM_NAME.equals(name)) {
				throw new PlatformRuntimeException("The first parameter of a Contextual Controller must be named " 
					+ TARGET_PARAM_NAME);
	}
		}

		Boolean isReference = false;
		Type paramType = method.getGenericParameterTypes()[paramPosition];
		Class<?> actualParamClass = method.getParameterTypes()[paramPosition];
		
		// For a Reference parameter, @ReferenceClass wins over the generic argument. If neither
		// names a class, this throws. actualParamClass then becomes the referenced class, while
		// paramType keeps the declared generic type.
		if (Reference.class.isAssignableFrom(actualParamClass )){
			isReference = true;
			Annotation[] paramAnnos = method.getParameterAnnotations()[paramPosition];
			ReferenceClass referenceClass = findReferenceClass(paramAnnos);
			if (referenceClass == null) {
				// See if we can find the type as a parameterized type on the Reference
				Class<?> classParameter = getTypeParameter(paramType);
				if (classParameter==null) {
					LAZY.LOG.referenceParamsRequireReferenceClass(method.getName(), paramPosition);
					throw new PlatformRuntimeException("Missing required ReferenceClass annotation");
				}
				actualParamClass = classParameter;
			} else {
				actualParamClass = referenceClass.clazz();
			}
		}

		Class<?> componentClass = null;
		// An element class that cannot be resolved is only logged, leaving componentClass null so
		// the DefaultControllerParams constructor tries its own derivation.
		if (Collection.class.isAssignableFrom(actualParamClass)) {
			Annotation[] paramAnnos = method.getParameterAnnotations()[paramPosition];
			CollectionClass collectionClass = findCollectionClass(paramAnnos);
			if (collectionClass == null) {
				componentClass = getTypeParameter(paramType);
			} else {
				componentClass = collectionClass.clazz();
			}
			if (componentClass==null) {
				LAZY.LOG.collectionsOfBeansParamsRequireReferenceClass(method.getName(), paramPosition);
			}
		}

		String paramTypeName = getShortTypeName(actualParamClass);
		Set<Class<?>> supportedTargetClasses = null;
		// The target gets its own mutable copy of the controller's targets, so additions to the
		// param do not reach the caller's set.
		if (supportedTargets!=null && isTheTarget) {
			// We can have a smaller subset, for the first parameter then for that set
			supportedTargetClasses = new HashSet<Class<?>>(supportedTargets);
		}
		DefaultControllerParams param = new DefaultControllerParams(annosRef, actualParamClass, paramTypeName, paramType, 
				supportedTargetClasses, supportedTypeNames, name, isOptional,isReference,descRef,defValRef, componentClass);

		//check other providers
		for (Annotation anno: annos)
		{
			// Providers are looked up by the annotation's fully qualified class name and merged in
			// annotation order. A provider that returns null info adds nothing.
			String annoName = anno.annotationType().getName();
			Reference<ParamInfoProvider> pipRef = servicesRef.get().lookup(ParamInfoProvider.class, annoName, false);

			//walk all the providers
			if (null != pipRef) {
				ParamInfoProvider pip = pipRef.get();
				ParamInfo pi = pip.getParamInfo(method,paramPosition,anno);
				if (null != pi) {
					param.merge(pi);
				}
			}
		}
		// Applied after the providers, so a provider-supplied name takes precedence. For example,
		// an unnamed third parameter becomes "param2".
		if(param.getName() == null) {
			param.setName("param" + paramPosition);
		}
		//
		//check for optional on primitive datatypes
		// 
		Set<Class<?>> types = getAcceptedParamTypes(t);
		// For an int parameter, types is {int, Integer}: the loop stops at Integer with
		// allPrimitives false, but t.isPrimitive() still causes the throw. A non-primitive t is
		// itself the first entry, so it never throws.
		if(isOptional) {
			boolean allPrimitives = true;
			for(Class<?> c : types)
			{
				allPrimitives &= c.isPrimitive();
				if(!allPrimitives) break;
			}
			if(allPrimitives || t.isPrimitive()) {
				throw new PlatformRuntimeException("the primitive parameter type on " + 
													method + " cannot be marked optional");
			}
		}

		//check for supportedTargets annotation which restricts the target type to one of the list
		Set<Class<?>> foundSupportedTargets = helper.supportedTargetsOf(annos);
		// A parameter-level supportedTargets annotation widens this param's types and type names.
		// It is rejected on the target, whose set comes from the controller.
		if(!foundSupportedTargets.isEmpty()) {
			if (isTheTarget) {
				throw new PlatformRuntimeException("It is not possible to change the supportedTargets on the target " + method);
			}

			param.addSupportedTypes(foundSupportedTargets);
			param.addSupportedTypeNames(getSupportedTypeNames(foundSupportedTargets));
		}

		// Every mutation above (merge, setName, the addSupported calls) has to come before this
		// freeze.
		param.setReadOnly();
		return param;
	}	

	
	
	/**
	 * Returns the single type argument, or its raw type if the argument is parameterized. For
	 * exactly Map it returns the value type instead. Examples: List<String> gives String;
	 * Map<String, List<Integer>> gives List. HashMap<String, Integer> gives null because its raw
	 * type is not Map.class, and a type variable or wildcard argument also gives null.
	 */
	public static Class<?> getTypeParameter(Type type) {
		Class<?> componentClass = null;
		if (type instanceof ParameterizedType ) {
			ParameterizedType parameterizedType = (ParameterizedType) type;
			Type[] typeArgs = parameterizedType.getActualTypeArguments();
			if (typeArgs!=null) {
				if (1==typeArgs.length) {
					Type firstType = typeArgs[0];
					if (firstType instanceof Class) {
						componentClass = (Class<?>) firstType;
					} else if (firstType instanceof ParameterizedType) {
						componentClass = (Class<?>) ((ParameterizedType) firstType).getRawType();
					}
				} else if (2==typeArgs.length) {
					// Maps
					if (Map.class==parameterizedType.getRawType()) {
						Type valType = typeArgs[1];
						if (valType instanceof Class) {
							componentClass = (Class<?>) valType;
						} else if (valType instanceof ParameterizedType) {
							componentClass = (Class<?>) ((ParameterizedType) valType).getRawType();
						}
					}
					
				}
			}
		}
		return componentClass;
	}

	
	/**
	 * Returns the collection names of the supported Resource targets. Targets that are not
	 * Resources are skipped. If no supported targets are given, they are looked up from the
	 * controller component.
	 * 
	 * @param controllerComponentRef
	 * @param supportedTargets
	 */
	public Set<String> getSupportedTargetNames(Reference<?> controllerComponentRef, Set<Class<? extends Resource>> supportedTargets) {
		// A null set means the targets come from the controller component, which throws on any
		// non-Resource target. Every schema registered for a class contributes its collection
		// name, and the Set merges duplicates.
		if (null==supportedTargets) {
			supportedTargets = getSupportedTargets(controllerComponentRef);
		}
		ResourceSchemaManager schemaManager = schemaManagerRef.get();
		
		Set<String> result = new HashSet<String>();
		
		for(Class<?> c : supportedTargets)
		{
			if (!Resource.class.isAssignableFrom(c)) {
				continue;
			}
			@SuppressWarnings("unchecked")
			Class<? extends ResourceNode> nodeClass = (Class<? extends ResourceNode>) c;			
			
			if(null == schemaManager)
			{
				String name = getCollectionUsingReflection(nodeClass);
				result.add(name);
				continue;
			}
		
			List<ResourceSchemaProvider> schemas = schemaManager.getSchemas(nodeClass);

			for(ResourceSchemaProvider schema : schemas)
			{
				result.add(schema.getAttributeSchema().getCollection());
			}
			
		}

		return result;
	}

	/**
	 * Non-ResourceNode types get their marshalled attribute type name, or the class name when the
	 * builder rejects them. ResourceNode types get every schema type name, or ENTITY_TYPE by
	 * reflection when no schema manager is present.
	 */
	protected Set<String> getSupportedTypeNames(Set<Class<?>> supportedTargets) {
		ResourceSchemaManager schemaManager = schemaManagerRef.get();
		
		Set<String> result = new HashSet<String>();
		
		for(Class<?> c : supportedTargets)
		{
			
			if (!ResourceNode.class.isAssignableFrom(c)) {
				Class<?> componentClass = null;
				try {
					AttributeType<?> attrType = AttributeTypeBuilderFactory.getAttributeTypeBuilder(c,componentClass).build();
					result.add(attrType.getActualType().getMarshalledName());
				} catch (UnknownAttributeTypeException e) {
					result.add(c.getName());
				} catch (AssertionError ae) {
					result.add(c.getName());
				}
				continue;
			}
			
			@SuppressWarnings("unchecked")
			Class<? extends ResourceNode> nodeClass = (Class<? extends ResourceNode>) c;			
			
			if(null == schemaManager)
			{
				String name = getTypeUsingReflection(nodeClass);
				result.add(name);
				continue;
			}
		
			List<ResourceSchemaProvider> schemas = schemaManager.getSchemas(nodeClass);

			for(ResourceSchemaProvider schema : schemas)
			{
				result.add(schema.getAttributeSchema().getType());
			}
			
		}

		return result;
	}	
	
	
	/**
	 * Unlike the other getSupportedTargets overload, this returns the helper's raw set without
	 * checking that each entry is a Resource.
	 */
	protected Set<Class<?>> getSupportedTargets(Class<?> clazz) {
		return helper.supportedTargetsOf(clazz);
	}

	 /**
	  * Throws at the first target that is not a Resource, and returns an empty set when the class
	  * declares no targets.
	  */
	 public Set<Class<? extends Resource>> getSupportedResourceOf(Class<?> controllerClass) {
		 Set<Class<?>> fullTargets = helper.supportedTargetsOf(controllerClass);
		 Set<Class<? extends Resource>> result = new HashSet<Class<? extends Resource>>();
		 for (Class<?> oneTarget: fullTargets) {
			 if (!Resource.class.isAssignableFrom(oneTarget)) {
				 throw new PlatformRuntimeException("Controllers can only be targeted at Resource and not "+oneTarget.getName());
			 }
			 @SuppressWarnings("unchecked")
			Class<? extends Resource> resourceTarget = (Class<? extends Resource>)oneTarget;

			result.add(resourceTarget);
		 }
		 return result;
	 }
	
	/**
	 * Resolves the controller component through the reference and applies the same Resource-only
	 * rule as getSupportedResourceOf.
	 */
	public Set<Class<? extends Resource>> getSupportedTargets(Reference<?> controllerComponentRef) {
		Set<Class<?>> fullTargets = helper.supportedTargetsOf(controllerComponentRef.get());
		Set<Class<? extends Resource>> result = new HashSet<Class<? extends Resource>>();
		for (Class<?> oneTarget: fullTargets) {
			 if (!Resource.class.isAssignableFrom(oneTarget)) {
				 throw new PlatformRuntimeException("Controllers can only be targeted at Resource and not "+oneTarget.getName());
			 }
			@SuppressWarnings("unchecked")
			Class<? extends Resource> resourceTarget = (Class<? extends Resource>)oneTarget;

			result.add(resourceTarget);
		 }
		return result;
	}
	 
	/**
	 * Variant of createCatchAllParams that always returns a frozen param.
	 */
	protected ControllerParams createCatchAllParam(ProviderHelper helper, final Annotation[] annos)
	{
		return createCatchAllParams(helper, annos, true);
	}
	
	/**
	 * The annotation array is held as given rather than re-read, while the description is derived
	 * again on each get. The param is typed as ControllerInvocationContext with no name, type
	 * name, targets or default. Passing readOnly as false leaves it open for the caller to change.
	 */
	public static ControllerParams createCatchAllParams(final ProviderHelper helper, final Annotation[] annos, final boolean readOnly)
	{
		SimpleReference<Annotation[]> annosRef = new SimpleReference<Annotation[]>(annos);
		boolean isOptional = null != helper.getAnnotation(Optional.class, annos);
		
		SimpleReference<String> descRef = new SimpleReference<String>() {
			@Override
			public String get() {
				return helper.descriptionOf(annosRef.get());
			}
		};
		DefaultControllerParams param = new DefaultControllerParams(annosRef, ControllerInvocationContext.class, null, null, null, null, null, isOptional,false,descRef,null);
		if (readOnly) {
			param.setReadOnly();
		}
		return param;
	}

	
	/**
	 * Each get builds a fresh array from the helper's current view of the method's annotations.
	 */
	public static Reference<Annotation[]> getMethodAnnotations(final Method m) {
		return new SimpleReference<Annotation[]>() {
			
			@Override
			public Annotation[] get() {
				return helper.getAnnotations(m).toArray(new Annotation[0]);
			}
		};
	}
	
	/**
	 * Returns the first annotation whose type is exactly ReferenceClass, or null, including for an
	 * empty array.
	 */
	public static ReferenceClass findReferenceClass(Annotation[] paramAnnos) {
		for (Annotation annotation : paramAnnos) {
			if (annotation.annotationType().equals(ReferenceClass.class)) {
				return ReferenceClass.class.cast(annotation);
			}
		}
		return null;
	}

	public static CollectionClass findCollectionClass(Annotation[] paramAnnos) {
		for (Annotation annotation : paramAnnos) {
			if (annotation.annotationType().equals(CollectionClass.class)) {
				return CollectionClass.class.cast(annotation);
			}
		}
		return null;
	}
	
	/**
	 * The LinkedHashSet keeps the declared type first, followed by its wrapper or its
	 * helper-declared supported targets. void.class is primitive but matches no branch, so it
	 * reaches the AssertionError.
	 */
	protected Set<Class<?>> getAcceptedParamTypes(Class<?> type) {
		LinkedHashSet<Class<?>> paramTypes = new LinkedHashSet<Class<?>>();

		paramTypes.add(type);
		
		if (type.isPrimitive()) { 
			if(int.class == type) { paramTypes.add(Integer.class); }
			else if(double.class == type) { paramTypes.add(Double.class); }
			else if(long.class == type) { paramTypes.add(Long.class); }
			else if(short.class == type) { paramTypes.add(Short.class); }
			else if(float.class == type) { paramTypes.add(Float.class); }
			else if(boolean.class == type) { paramTypes.add(Boolean.class); }
			else if (byte.class==type) { paramTypes.add(Byte.class); }
			else if (char.class==type) { paramTypes.add(Character.class); }
			else 
			{
				throw new AssertionError("unknown type: " + type);
			}
		}
		else
		{
			ProviderHelper helper = ProviderHelper.getInstance();
			paramTypes.addAll(helper.supportedTargetsOf(type));
		}
		
		return paramTypes;
	}
	
	
	/**
	 * Same schema-or-reflection lookup as getSupportedTypeNames, without the non-ResourceNode
	 * branch, because every entry here is typed as a Resource.
	 */
	protected Set<String> getSupportedEntityTypeNames(Set<Class<? extends Resource>> supportedTargets) {
		ResourceSchemaManager schemaManager = schemaManagerRef.get();
		
		Set<String> result = new HashSet<String>();
		
		for(Class<? extends Resource> nodeClass : supportedTargets)
		{
			if (schemaManager==null)
			{
				String name = getTypeUsingReflection(nodeClass);
				result.add(name);
			}
			else
			{
				List<ResourceSchemaProvider> schemas = schemaManager.getSchemas(nodeClass);
	
				for(ResourceSchemaProvider schema : schemas)
				{
					result.add(schema.getAttributeSchema().getType());
				}
			}
		}

		return result;
	}
	
	
	/**
	 * Same two-step lookup as getCollectionUsingReflection, applied to ENTITY_TYPE, falling back
	 * to the simple class name.
	 */
	public static String getTypeUsingReflection(Class<? extends ResourceNode> c) {
		String name;
		try {
			Field fld = c.getField("ENTITY_TYPE");
			name = (String) fld.get(null);
		} catch(Exception e) {
			try {
				Field fld = c.getDeclaredField("ENTITY_TYPE");
				fld.setAccessible(true);
				name = (String) fld.get(null);
			} catch (Exception e2) {
				name = c.getSimpleName();
			}
		}
		return name;
	}
	
	/**
	 * A null marshaller and any exception thrown during the lookup both count as not marshallable.
	 */
	public boolean canMarshall(Class<?> type)
	{
		try {
			Marshaller<?> m = marshallerManagerRef.get().getMarshaller(type, null);
			
			return (null != m);
		}
		catch(Exception e)
		{
			return false;
		}
		
		
	}
}
