package com.priraro.langpack.common;

import javax.lang.model.SourceVersion;

/**
 * English word forms and Java names for generated types and fields.
 */
public class Inflector {

  private static final Inflector INSTANCE = new Inflector();

  public static Inflector getInstance() {
    return INSTANCE;
  }

  /**
   * "users" gives "user", "categories" "category", "addresses" "address", "boxes" "box"; a word
   * not ending in "s" is returned unchanged.
   */
  public String singularize(String word) {
    if (null == word) {
      return null;
    }
    String lower = word.toLowerCase();
    if (lower.endsWith("ies") && word.length() > 3) {
      return word.substring(0, word.length() - 3) + (Character.isUpperCase(word.charAt(word.length() - 1)) ? "Y" : "y");
    }
    if (lower.endsWith("sses") || lower.endsWith("xes") || lower.endsWith("ches") || lower.endsWith("shes")) {
      return word.substring(0, word.length() - 2);
    }
    if (lower.endsWith("s") && !lower.endsWith("ss") && word.length() > 1) {
      return word.substring(0, word.length() - 1);
    }
    return word;
  }

  /**
   * Turns a name into a valid Java identifier: characters that cannot be in one are dropped and
   * the letter after them is upper-cased ("content-type" gives "contentType"), a leading digit
   * gets a "_" before it and a keyword a "_" after it. A valid name is returned unchanged.
   */
  public String toJavaName(String name) {
    if (null == name || name.isEmpty()) {
      return name;
    }
    StringBuilder sb = new StringBuilder();
    boolean upperNext = false;
    for (char c : name.toCharArray()) {
      if (Character.isJavaIdentifierPart(c)) {
        sb.append(upperNext && sb.length() > 0 ? Character.toUpperCase(c) : c);
        upperNext = false;
      } else {
        upperNext = true;
      }
    }
    if (sb.length() == 0 || !Character.isJavaIdentifierStart(sb.charAt(0))) {
      sb.insert(0, '_');
    }
    String result = sb.toString();
    return SourceVersion.isKeyword(result) ? result + "_" : result;
  }
}
