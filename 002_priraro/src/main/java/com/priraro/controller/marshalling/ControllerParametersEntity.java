/*
 * Exposes an ordered list of controller parameters as one entity.
 */
package com.priraro.controller.marshalling;

import java.util.List;

public interface ControllerParametersEntity
	{
	public List<ControllerParameter> getParameters ();
	}
