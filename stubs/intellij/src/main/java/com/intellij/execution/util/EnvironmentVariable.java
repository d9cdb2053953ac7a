// Stand-in for the IntelliJ Platform's com.intellij.execution.util.EnvironmentVariable: one row of an environment
// variables table.
package com.intellij.execution.util;

public class EnvironmentVariable {
  private String name;
  private String value;
  private final boolean isPredefined;

  public EnvironmentVariable(String name, String value, boolean isPredefined) {
    this.name = name;
    this.value = value;
    this.isPredefined = isPredefined;
  }

  public String getName() { return name; }

  public void setName(String name) { this.name = name; }

  public String getValue() { return value; }

  public void setValue(String value) { this.value = value; }

  public boolean isPredefined() { return isPredefined; }

  /** Whether the table lets the user change the name. */
  public boolean getNameIsWriteable() { return !isPredefined; }
}
