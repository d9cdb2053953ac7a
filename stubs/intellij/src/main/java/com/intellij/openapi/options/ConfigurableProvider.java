// Stand-in for the IntelliJ Platform's com.intellij.openapi.options.ConfigurableProvider: makes a settings page when it can.
package com.intellij.openapi.options;

public abstract class ConfigurableProvider {
  public abstract Configurable createConfigurable();

  public boolean canCreateConfigurable() { return true; }
}
