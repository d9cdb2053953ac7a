package com.android.tools.asfp.run.configs

import com.android.tools.asfp.run.nativetest.NativeTestModule
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.application.readAction
import com.intellij.openapi.project.Project
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Checks in a read action whether [name] is a declared native test module, then applies the
 * resulting kind on the EDT — the background half of the editor's `resolveKindAfterReset`.
 */
internal class ResetKindResolver(
    private val name: String?,
    private val settings: SoongTestRunConfiguration,
    private val editor: SoongTestRunConfigurationEditor,
    private val project: Project,
    private val dumbWithoutModuleInfo: Boolean
) {
    suspend fun run() {
        // Check the declaration in a read action, then apply the result back on the EDT
        // with the modality of the module text field.
        val declared = name != null && readAction { NativeTestModule.isDeclared(project, name) } == true
        // Kind and rule type are read here, before the switch to the EDT.
        val newKind = settings.kind()
        val ruleType = settings.moduleRuleType
        // Using the text field's modality lets the apply run while that field's dialog is modal.
        val context = Dispatchers.EDT + ModalityState.stateForComponent(editor.testModuleTextField).asContextElement()
        withContext(context) {
            // Apply only if the module is unchanged since the selection.
            if (editor.moduleText() != name) return@withContext
            resolveKindAfterResetApply(editor, dumbWithoutModuleInfo, name, newKind, declared, ruleType)
        }
    }
}
