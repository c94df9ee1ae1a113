/*
 * Collects named controller parameters through chained calls and hands them out as an entity. Each
 * added value is wrapped at once in an anonymous parameter. That parameter's attribute type is
 * built from the declared class and the class of one sample element. The built entity reads the
 * builder's own list, so parameters added after build still show up in it.
 */
package com.priraro.controller.marshalling;

import com.priraro.attributes.api.AttributeType;
import com.priraro.common.api.Reference;
import com.priraro.model.api.common.AttributeTypeBuilderFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ControllerParametersEntityBuilder
	{

	private List<ControllerParameter> parameters = new ArrayList<ControllerParameter>();
	
	public static ControllerParametersEntityBuilder getBuilder ()
		{
		return new ControllerParametersEntityBuilder();
		}

	public ControllerParametersEntityBuilder addParameter (String name, final Object parameter)
		{
		// The runtime class serves as the declared class, so parameter must not be null here; use
		// the three-argument form for null values.
		return addParameter(name, parameter, parameter.getClass());
		}


	public ControllerParametersEntityBuilder addParameter (final String name, final Object parameter, final Class<?> parameterClass)
		{
		parameters.add(new ControllerParameter()
		{
		// These initializers run once, when addParameter creates the wrapper, so the attribute
		// type is fixed at add time.
		Class<?> componentClass = getComponentClass(parameter, parameterClass);
		AttributeType<?> 	attrType = AttributeTypeBuilderFactory.getAttributeTypeBuilder(parameterClass, componentClass)
				.build();

		public String getName()
			{return name;}
		public Object getValue()
			{return parameter;}
		public AttributeType<?>	getType()
			{return attrType;}
		});

		return this;

		}

	/**
	 * Picks the element class of a container value by looking at one sample, unwrapping a single
	 * level only. For example, a List holding "a" gives String.class, while an empty list, a null
	 * value or a null first element gives Object.class.
	 */
	protected Class<?> getComponentClass (Object parameter, Class<?> parameterClass)
		{
		if(null != parameter)
			{
			if(List.class.isAssignableFrom(parameterClass))
				{
				List<?> list = List.class.cast(parameter);
				parameter = list.isEmpty() ? null : list.get(0);
				}
				else if(Collection.class.isAssignableFrom(parameterClass))
					{
					final Collection<?> coll = Collection.class.cast(parameter);
					// get any object, assuming type list is homogeneous.
					parameter = coll.isEmpty() ? null : coll.iterator().next();
					}
				else if(Reference.class.isAssignableFrom(parameterClass))
					{
					Reference reference = Reference.class.cast(parameter);
					parameter = reference.get();
					}
			}
		return (null == parameter) ? Object.class : parameter.getClass();
		}

	public ControllerParametersEntity build ()
		{
		return new ControllerParametersEntityImpl();
		}

	class ControllerParametersEntityImpl implements ControllerParametersEntity
		{
		@Override
		public List<ControllerParameter> getParameters ()
			{
			return parameters;
			}

		}
	}
