package com.priraro.langpack.builder.rest.parser.validation;

/**
 * One problem found in a body.
 */
public class ValidationResultEntry {

  public static enum ErrorType {
    INVALID_FORMAT,
    EMPTY_OBJECT,
    EMPTY_ARRAY,
    NULL_PROPERTY
  }

  private final String propertyName;
  private final ErrorType errorType;
  private final DocLocation docLocation;
  private final String message;

  /**
   * @param propertyName the property concerned, or null
   * @param docLocation where the problem is, or null
   * @param message the parser's message, or null
   */
  public ValidationResultEntry(String propertyName, ErrorType errorType, DocLocation docLocation, String message) {
    this.propertyName = propertyName;
    this.errorType = errorType;
    this.docLocation = docLocation;
    this.message = message;
  }

  public ErrorType getErrorType() {
    return errorType;
  }

  public DocLocation getDocLocation() {
    return docLocation;
  }

  /**
   * E.g. "EMPTY_ARRAY tags at line 2, column 11".
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder(errorType.name());
    if (null != propertyName) {
      sb.append(' ').append(propertyName);
    }
    if (null != docLocation) {
      sb.append(" at ").append(docLocation);
    }
    if (null != message) {
      sb.append(" : ").append(message);
    }
    return sb.toString();
  }
}
