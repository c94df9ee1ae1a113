package com.priraro.langpack.builder.rest.parser.validation;

import java.util.List;

/**
 * Checks an example body of one content type.
 */
public interface Validator {

  /**
   * @return the problems found, empty if none
   */
  List<ValidationResultEntry> validate(String body);
}
