// Stand-in for the IntelliJ Platform's com.intellij.openapi.options.Configurable: a settings page.
// In Java, as in the platform, so that implementers may declare nullable or non-null results.
package com.intellij.openapi.options;

import javax.swing.JComponent;

public interface Configurable {
  String getDisplayName();

  JComponent createComponent();

  /** Whether the page's fields differ from the stored settings. */
  default boolean isModified() { return false; }

  /** Stores the page's fields; a ConfigurationException's message is shown and nothing is stored. */
  default void apply() throws ConfigurationException {}

  /** Shows the stored settings in the page's fields. */
  default void reset() {}

  default void disposeUIResources() {}

  default String getHelpTopic() { return null; }

  /** A page that scrolls its own content. */
  interface NoScroll {}

  /** A page shown without the margin around it. */
  interface NoMargin {}

  /** A page shown for the application or for a project, as it says. */
  interface VariableProjectAppLevel {
    boolean isProjectLevel();
  }
}
