package com.priraro.langpack.common;

import com.priraro.controller.schema.spi.ControllerParam;
import com.priraro.inject.Contract;

/**
 * Language dependent name validator.
 *
 */
@Contract
public interface LangValidator {

  /**
   * Test if the given word is a keyword in the given language. If the
   * representation is case sensitive or insensitive depends on the language
   * definition.
   *
   * @param candidate A candidate word to test on
   * @return true if the candidate is a keyword, otherwise false
   */
  boolean isKeyword(String candidate);

  /**
   * @param candidate
   * @return the candidate adjusted to be a valid name in the language
   */
  String fixName(String candidate);

  /**
   * @param candidate
   * @return the candidate adjusted to be a valid name in the language
   */
  String fixName(String candidate, Integer position);

  /**
   * @return true if the language supports method overloading of the same name
   */
  boolean supportMethodOverload();

  /**
   * @return true if the language support mapping to the given namespace
   */
  boolean supportNamespaceMapping();

  boolean supportInheritance();

  /**
   * @param paramStyle to map
   * @return the right string to be used in the implemented language
   */
  String translateParameterStyle(ControllerParam.STYLE paramStyle);

  /**
   * @param candidate the name to get the decoration for
   */

  String getDecoration(String candidate);

}
