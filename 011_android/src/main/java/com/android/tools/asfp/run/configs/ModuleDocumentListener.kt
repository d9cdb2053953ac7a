/*
 * Forwards every change in a watched IntelliJ editor document to the run configuration editor's
 * module-change handling.
 */
package com.android.tools.asfp.run.configs

import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener

internal class ModuleDocumentListener(private val editor: SoongTestRunConfigurationEditor) : DocumentListener {
  override fun documentChanged(event: DocumentEvent) = editor.onModuleChanged()
}
