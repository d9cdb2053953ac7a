package com.android.tools.asfp.run.configs

import com.android.altlang.dap.core.session.DapRequestKind
import com.android.tools.asfp.run.nativetest.NativeTestModule
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Resolves the lldb-dap launch arguments per machine (an empty map
 * where resolution fails), then installs them as the pristine template
 * on the EDT. */
internal suspend fun SoongTestRunConfigurationEditor.resolveDefaults(
    module: NativeTestModule,
    k: ModuleKind,
) {
    val resolved = module.machines.associateWith { machine ->
        val target = runCatching {
            targets.resolve(defaultsSelection(module, machine), DapRequestKind.LAUNCH)
        }.getOrNull()
        @Suppress("UNCHECKED_CAST")
        (target?.adapterRequestArgs?.get("lldb-dap") as Map<String, Any?>?)
            ?: emptyMap()
    }
    // Any modality lets this run even while a modal dialog is showing.
    withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
        applyResolvedDefaults(k, resolved)
    }
}
