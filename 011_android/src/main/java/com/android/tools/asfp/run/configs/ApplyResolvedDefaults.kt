package com.android.tools.asfp.run.configs

import com.android.tools.asfp.debug.dap.soong.NativeTestMachine

/**
 * Installs resolved adapter-arg defaults as the pristine template:
 * records them, then loads them if nothing was customized. Stale
 * results for a previous kind are dropped.
 */
internal fun SoongTestRunConfigurationEditor.applyResolvedDefaults(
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

/**
 * Attaches freshly-resolved defaults to the template on the EDT, then re-renders the cards.
 * Skips the whole apply if the panel already switched away from the kind this run resolved for.
 */
internal class ApplyResolvedDefaults(
    private val editor: SoongTestRunConfigurationEditor,
    private val kind: ModuleKind,
    private val resolved: Map<String, Any?>
) {
    fun run() {
        // Skip the apply if the panel's [kind] changed while off the EDT.
        if (editor.kind != kind) return
        // Reload the loaded text only if the template is unchanged. Otherwise keep the user's
        // current edits.
        val text = if (editor.model.template() == editor.loadedTemplate) editor.loadedTemplateText
        else editor.currentTemplateText()
        // Set before loadTemplateText and the card refresh, so both use these defaults.
        @Suppress("UNCHECKED_CAST")
        editor.attachDefaults = resolved.filterValues { it != null } as Map<String, Any>
        editor.loadTemplateText(text)
        editor.cardsSection.refresh()
        editor.updateResetLink()
    }
}
