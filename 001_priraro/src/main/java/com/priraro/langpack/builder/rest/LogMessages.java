/*
 * Declares the typed log messages for REST example parsing and bean building. Each method maps to
 * a message code, a severity and a text pattern whose {n} placeholders take the method's arguments
 * in order.
 */
package com.priraro.langpack.builder.rest;

import com.priraro.i18n.Code;
import com.priraro.i18n.Level;
import com.priraro.i18n.LogBundle;
import com.priraro.i18n.Message;
import com.priraro.i18n.Severity;
import com.priraro.i18n.Thrown;

/**
 * Log messages in REST example downloader, parser and builder.
 */
@LogBundle
public interface LogMessages
{
  @Code(1)
  @Severity(Level.WARNING)
  @Message("Element type is ambiguous for {0}")
  void ambiguousElement(String elementName);

  /**
   * {1} is the second argument, the content type, printed before {0} on its own line.
   */
  @Code(10)
  @Severity(Level.INFO)
  @Message("Assume content type to be {1} for body : \n{0}")
  void assumeContentType(RestLangPackBuilderIface.ContentType body, String contentType);

  @Code(20)
  @Severity(Level.WARNING)
  @Message("Failed to parse as content type {1} for body : \n{0}")
  void failedToParseContent(RestLangPackBuilderIface.ContentType body, String contentType);

  @Code(30)
  @Severity(Level.SEVERE)
  @Message("Exception : \n{0}")
  @Thrown
  void logException(@Thrown Throwable exception);

  @Code(40)
  @Severity(Level.WARNING)
  @Message("Same name \"{0}\" for different json node : \nexisting : {1}\nnew : {2}")
  void sameNameForDifferentJsonNode(String existingName, String existingNode, String newNode);

  /**
   * Codes 50 and 52 share the same argument layout and differ only in wording.
   */
  @Code(50)
  @Severity(Level.WARNING)
  @Message("Merging two bean schema with same name \"{0}\" with {1} common attributes, \nexisting : {2}, \nnew : {3}")
  void mergingTwoBeanSchema(String existingName, int commonAttributes, String existingNode, String newNode);

  @Code(52)
  @Severity(Level.WARNING)
  @Message("Force to merging two bean schema with same name \"{0}\" with {1} common attributes, \nexisting : {2}, \nnew : {3}")
  void forceToMergingTwoBeanSchema(String existingName, int commonAttributes, String existingNode, String newNode);


  /**
   * The parameter names do not match the placeholder labels: the first two arguments fill the
   * attribute and bean names in that order.
   */
  @Code(60)
  @Severity(Level.WARNING)
  @Message("Replacing attribute type {0} for bean {1}, \nexisting attribute : {2}, \nnew attribute : {3}")
  void replacingAttribute(String existingAttr, String existingType, String existingNode, String newNode);

  @Code(62)
  @Severity(Level.WARNING)
  @Message("Ignoring attribute type {0} for bean {1}, \nexisting attribute : {2}, \nnew attribute : {3}")
  void ignoringAttribute(String nodeValue, String existingType, String existingNode, String newNode);


  /**
   * The only SEVERE attribute message; codes 60 and 62 cover cases logged as warnings instead.
   */
  @Code(63)
  @Severity(Level.SEVERE)
  @Message("Type conflict detected for attribute {0} for bean {1}, \nexisting attribute : {2}, \nnew attribute : {3}")
  void attributeConflict(String nodeValue, String beanName, String existingAttribute, String newAttribute);

  @Code(64)
  @Severity(Level.WARNING)
  @Message("Null property found : {0}")
  void nullPropertyFound(String propertyName);

  @Code(65)
  @Severity(Level.WARNING)
  @Message("Empty property found : {0}")
  void emptyPropertyFound(String propertyName);

  /**
   * Codes 66 and 68 both concern empty arrays that are assumed to be String arrays.
   */
  @Code(66)
  @Severity(Level.WARNING)
  @Message("Empty array found : {0}. Will assume it String array")
  void emptyArrayFound(String propertyName);

  @Code(67)
  @Severity(Level.WARNING)
  @Message("Set empty property {0} to default String type")
  void assumeEmptyPropertyFound(String propertyName);

  @Code(68)
  @Severity(Level.WARNING)
  @Message("Set empty array {0} to default String array")
  void assumeEmptyArrayFound(String propertyName);
}
