/*
 * Collects each target change and, on the EDT, reruns module handling, then refreshes defaults
 * around saving and reloading template text.
 */
package com.android.tools.asfp.run.configs

import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun SoongTestRunConfigurationEditor.watchTargetChanges() =
  targets.changes.collect {
    // `ModalityState.any()` lets this update run even while a modal dialog is showing.
    withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
      onModuleChanged()
      if (!resetting) saveActiveTemplateText()
      refreshDefaults()
      if (!resetting) loadTemplateText(activeTemplateText())
    }
  }
