// Stand-in for the IntelliJ Platform's com.intellij.build.FilePosition: a place in a file (0-based lines and columns).
package com.intellij.build;

import java.io.File;

/**
 * Holds a file with a start and an end line and column; the three-argument constructor starts and
 * ends at one point, and toString prints the path and the start line plus one.
 */
public final class FilePosition {
  private final File file;
  private final int startLine;
  private final int startColumn;
  private final int endLine;
  private final int endColumn;

  public FilePosition(File file, int startLine, int startColumn, int endLine, int endColumn) {
    this.file = file;
    this.startLine = startLine;
    this.startColumn = startColumn;
    this.endLine = endLine;
    this.endColumn = endColumn;
  }

  public FilePosition(File file, int line, int column) { this(file, line, column, line, column); }

  public File getFile() { return file; }
  public int getStartLine() { return startLine; }
  public int getStartColumn() { return startColumn; }
  public int getEndLine() { return endLine; }
  public int getEndColumn() { return endColumn; }

  @Override public String toString() { return file.getPath() + ":" + (startLine + 1); }
}
