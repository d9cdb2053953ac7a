package com.android.tools.asfp.run.configs

import com.intellij.execution.ui.FragmentedSettings
import com.intellij.execution.ui.SettingsEditorFragment
import com.intellij.openapi.actionSystem.AnActionEvent

import java.util.function.BiConsumer
import java.util.function.Predicate

import javax.swing.JComponent

/**
 * [SettingsEditorFragment] subclass that runs [onUserHide] when the user hides the
 * fragment and is only available while [available] returns true.
 */
internal class HideAwareSettingsFragment<S : FragmentedSettings, C : JComponent>(
  id: String,
  name: String,
  group: String,
  component: C,
  private val onUserHide: (() -> Unit)?,
  private val available: () -> Boolean,
  setter: BiConsumer<S, C>,
  getter: BiConsumer<S, C>,
  predicate: Predicate<S>,
) : SettingsEditorFragment<S, C>(
  id, name, group, component,
  setter,
  getter,
  predicate,
) {
  /**
   * Super runs first so the selection is updated before onUserHide; onUserHide fires only when
   * toggle deselects the fragment.
   */
  override fun toggle(selected: Boolean, e: AnActionEvent) {
    super.toggle(selected, e)
    // A null onUserHide makes hiding behave like a plain fragment.
    if (!selected) onUserHide?.invoke()
  }

  /**
   * The fragment is available exactly when [available] returns true.
   */
  override fun isAvailable(): Boolean = available()
}
