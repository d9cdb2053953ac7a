// Stand-in for the IntelliJ Platform's com.intellij.execution.ui.BeforeRunFragment: the fragment holding a run
// configuration's before-run tasks.
package com.intellij.execution.ui;

import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.util.Key;
import java.util.List;

public final class BeforeRunFragment {
  private BeforeRunFragment() {}

  public static <S extends RunConfiguration> SettingsEditorFragment<S, BeforeRunComponent> createBeforeRun(BeforeRunComponent component, Key<?> key) {
    SettingsEditorFragment<S, BeforeRunComponent> fragment = new SettingsEditorFragment<>(
      "beforeRunTasks", "Before launch tasks", null, component,
      (s, c) -> c.reset(s), (s, c) -> c.apply(s), s -> true);
    fragment.setRemovable(false);
    return fragment;
  }

  /** The group's extra fragments; this host has none. */
  public static <S extends RunConfiguration> List<SettingsEditorFragment<S, ?>> createGroup() { return List.of(); }
}
