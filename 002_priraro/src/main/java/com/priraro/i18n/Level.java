package com.priraro.i18n;

/**
 * Severity of a log message; the names match the java.util.logging levels they map to.
 */
public enum Level {
  SEVERE, WARNING, INFO, CONFIG, FINE, FINER, FINEST
}
