// Stand-in for the IntelliJ Platform's com.intellij.openapi.options.SearchableConfigurable: a settings page with an id.
package com.intellij.openapi.options;

public interface SearchableConfigurable extends Configurable {
  String getId();
}
