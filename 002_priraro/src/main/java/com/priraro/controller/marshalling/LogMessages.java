/*
 * Declares the localized warning logged when an exception cannot be rebuilt from its marshalled
 * details; the failure fills slot {0}.
 */
package com.priraro.controller.marshalling;

import com.priraro.i18n.Code;
import com.priraro.i18n.Level;
import com.priraro.i18n.LogBundle;
import com.priraro.i18n.Message;
import com.priraro.i18n.Severity;

@LogBundle
public interface LogMessages {

	@Message("Unable to reconstitute exception: {0}")
	@Code(1)
	@Severity(Level.WARNING)
	void unableToReconsituteException(Throwable cause);

}
