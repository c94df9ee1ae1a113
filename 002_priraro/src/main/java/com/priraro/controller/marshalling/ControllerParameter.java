/*
 * Describes one named, typed value in a controller parameter list.
 */
package com.priraro.controller.marshalling;

import com.priraro.attributes.api.AttributeType;

public interface ControllerParameter {

	public String getName();
	public Object getValue();
	public AttributeType<?> getType();
	
}
