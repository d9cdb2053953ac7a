package com.android.tools.asfp.run.configs

import com.android.tools.asfp.debug.dap.soong.SoongModuleResolver
import com.android.tools.asfp.run.nativetest.NativeTestModule
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.application.readAction
import com.intellij.openapi.project.Project

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Resolves in read actions whether [name] is declared and its module kind and rule type,
 * then applies them on the EDT: updates link state and rule type, and refreshes fields
 * when the kind changed. Stale results (the module changed in the meantime) are ignored.
 */
internal suspend fun SoongTestRunConfigurationEditor.applyModuleChange(
  name: String?,
  project: Project,
  configuredModuleName: String?,
  configuredRuleType: String?,
  dumbWithoutModuleInfo: Boolean,
) {
  // A null name counts as undeclared and skips the read action.
  val declared = name != null && readAction { NativeTestModule.isDeclared(project, name) } == true
  val (newKind, ruleType) = readAction {
    // The config's persisted rule type is only valid for the module it belongs to;
    // the descriptor is only looked up when the known rule type can't decide the kind.
    val cached = if (name == configuredModuleName) configuredRuleType else null
    val d = if (name != null && ModuleKind.needsDescriptor(cached))
      SoongModuleResolver.getInstance(project).findByName(name) else null
    ModuleKind.of(name, cached, d) to (cached ?: d?.ruleType)
  }

  // Running under the text field's modality lets this apply while its dialog is open.
  withContext(Dispatchers.EDT + ModalityState.stateForComponent(testModuleTextField).asContextElement()) {
    // The field changed while resolving, so this result is stale and dropped.
    if (moduleText() != name) return@withContext
    goToBlueprintLink.setEnabled(!dumbWithoutModuleInfo && declared)
    resolvedRuleTypeModule = name
    resolvedRuleType = ruleType
    // Link state and rule type are updated even when the kind is unchanged; the steps below run
    // only on a kind change.
    if (newKind == kind) return@withContext
    // The old kind's template text is saved before kind changes; the new kind's text is loaded
    // after refreshDefaults.
    if (!resetting) saveActiveTemplateText()
    kind = newKind
    updateMachineAvailability()
    refreshDefaults()
    if (!resetting) loadTemplateText(activeTemplateText())
    cardsSection.refresh()
    updateResetLink()
    updateFragmentVisibility()
    if (!resetting) fireEditorStateChanged()
  }
}
