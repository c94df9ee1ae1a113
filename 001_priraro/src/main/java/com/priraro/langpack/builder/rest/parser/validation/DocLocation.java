package com.priraro.langpack.builder.rest.parser.validation;

/**
 * A position in a body: line and column, as the parser counts them.
 */
public class DocLocation {

  private final int line;
  private final int col;

  public DocLocation(int line, int col) {
    this.line = line;
    this.col = col;
  }

  public int getLine() {
    return line;
  }

  public int getCol() {
    return col;
  }

  @Override
  public String toString() {
    return "line " + line + ", column " + col;
  }
}
