package com.android.tools.asfp.run.configs

import com.android.tools.asfp.debug.dap.soong.NativeTestMachine

/**
 * Installs resolved adapter-arg defaults as the pristine template:
 * records them, then loads them if nothing was customized. Stale
 * results for a previous kind are dropped.
 */
internal fun SoongTestRunConfigurationEditor.applyResolvedDefaultsAgain(
    k: ModuleKind,
    resolved: Map<NativeTestMachine, Map<String, Any?>>,
) {
    // Results resolved for an earlier kind are stale and are dropped here.
    if (kind != k) return
    // Decided before defaults change, so customized settings are not overwritten.
    val pristine = model.isDefault &&
        templateTexts[currentMachine].isNullOrBlank()
    @Suppress("UNCHECKED_CAST")
    defaults.putAll(resolved.mapValues { (_, args) -> args.filterValues { it != null } as Map<String, Any> })
    if (pristine) model.loadDefault(this)
    cardsSection.refresh()
    updateResetLink()
}
