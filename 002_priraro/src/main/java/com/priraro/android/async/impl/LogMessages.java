/*
 * Log message bundle; swallowing records a caught Throwable at SEVERE level under code 1.
 */
package com.priraro.android.async.impl;

import com.priraro.i18n.Code;
import com.priraro.i18n.Level;
import com.priraro.i18n.LogBundle;
import com.priraro.i18n.Severity;
import com.priraro.i18n.Thrown;

@LogBundle
public interface LogMessages
{
  @Code(1)
  @Severity(Level.SEVERE)
  @Thrown
  void swallowing(Throwable t);

}
