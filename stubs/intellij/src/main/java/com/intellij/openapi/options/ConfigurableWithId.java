// Stand-in for the IntelliJ Platform's com.intellij.openapi.options.ConfigurableWithId: a settings page with an id.
package com.intellij.openapi.options;

public interface ConfigurableWithId extends Configurable {
  String getId();
}
