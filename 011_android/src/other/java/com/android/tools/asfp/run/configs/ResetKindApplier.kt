package com.android.tools.asfp.run.configs

/**
 * Applies an already-resolved module kind on the EDT — the half of the editor's
 * `resolveKindAfterReset` that touches the UI.
 */
internal class ResetKindApplier(
    private val editor: SoongTestRunConfigurationEditor,
    private val name: String?,
    private val newKind: ModuleKind,
    private val declared: Boolean,
    private val ruleType: String?,
    private val dumbWithoutModuleInfo: Boolean
) {
    /**
     * A null name applies only when moduleText() is also null. Any other mismatch drops the stale
     * result.
     */
    fun run() {
        // Apply only if the module is unchanged since the selection.
        if (editor.moduleText() != name) return
        resolveKindAfterResetApply(editor, dumbWithoutModuleInfo, name, newKind, declared, ruleType)
    }
}
