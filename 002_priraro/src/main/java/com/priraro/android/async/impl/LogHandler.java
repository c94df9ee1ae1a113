/*
 * Shared LogMessages instance for this package, obtained from PlatformLogMessages.
 */
package com.priraro.android.async.impl;

import com.priraro.i18n.PlatformLogMessages;

public class LogHandler
{
  public static LogMessages LOG = PlatformLogMessages.get(LogMessages.class);
}
