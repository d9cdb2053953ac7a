// Stand-in for the IntelliJ Platform's com.intellij.openapi.options.ConfigurationException: settings that cannot be applied.
package com.intellij.openapi.options;

public class ConfigurationException extends Exception {
  public ConfigurationException(String message) {
    super(message);
  }
}
