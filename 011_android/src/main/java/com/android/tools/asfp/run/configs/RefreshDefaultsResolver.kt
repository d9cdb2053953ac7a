package com.android.tools.asfp.run.configs

import com.android.altlang.dap.core.session.DapRequestKind
import com.android.tools.asfp.debug.dap.soong.NativeTestMachine
import com.android.tools.asfp.run.nativebinary.NativeBinaryModule
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The off-EDT half of [SoongTestRunConfigurationEditor.refreshDefaults]: resolves, for each
 * machine of [module], the `lldb-dap` launch request args, then applies them on the EDT.
 * A machine whose resolution fails gets an empty map.
 */
internal class RefreshDefaultsResolver(
    private val module: NativeBinaryModule,
    private val editor: SoongTestRunConfigurationEditor,
    private val kind: ModuleKind
) {
    suspend fun run(scope: CoroutineScope) {
        val perBinary = mutableMapOf<NativeTestMachine, Map<String, Any?>>()
        for (machine in module.machines) {
            // A failed resolution becomes null here, so that machine still gets an entry, with an
            // empty map.
            val target = scope.runCatching {
                editor.targets.resolve(
                    editor.binaryDefaultsSelection(module, machine),
                    DapRequestKind.LAUNCH
                )
            }.getOrNull()
            // A null target or a missing "lldb-dap" entry falls back to an empty map, so every
            // machine of the module has a key.
            @Suppress("UNCHECKED_CAST")
            perBinary[machine] = target?.adapterRequestArgs?.get("lldb-dap") as Map<String, Any?>? ?: emptyMap()
        }
        // The any() modality lets this block run even while a modal dialog is showing.
        withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
            // Skip the apply if the panel's [kind] changed while off the EDT.
            if (editor.kind != kind) return@withContext
            // An unchanged template reloads its loaded text. An edited one keeps the user's
            // current text, so attaching defaults does not discard edits.
            val text = if (editor.model.template() == editor.loadedTemplate) editor.loadedTemplateText
            else editor.currentTemplateText()
            // Assigned before the reload and the card refresh, so both see the new per-machine
            // defaults.
            @Suppress("UNCHECKED_CAST")
            editor.defaults.putAll(perBinary.mapValues { (_, args) -> args.filterValues { it != null } as Map<String, Any> })
            editor.loadTemplateText(text)
            editor.cardsSection.refresh()
            editor.updateResetLink()
        }
    }
}
