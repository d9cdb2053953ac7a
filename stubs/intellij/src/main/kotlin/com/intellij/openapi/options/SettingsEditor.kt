// Stand-in for the IntelliJ Platform's com.intellij.openapi.options.SettingsEditor: the editing form of a settings
// object (a run configuration's).
package com.intellij.openapi.options

import javax.swing.JComponent

abstract class SettingsEditor<Settings> : com.intellij.openapi.Disposable {
  override fun dispose() {}

  private val editor by lazy { createEditor() }

  /** The form, made on first use. */
  val component: JComponent get() = editor

  protected abstract fun resetEditorFrom(s: Settings)

  protected abstract fun applyEditorTo(s: Settings)

  protected abstract fun createEditor(): JComponent

  /** Shows [settings] in the form. */
  fun resetFrom(settings: Settings) {
    editor
    resetEditorFrom(settings)
  }

  /** Writes the form's values into [settings]. */
  fun applyTo(settings: Settings) = applyEditorTo(settings)
}
