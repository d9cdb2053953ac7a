package com.android.tools.asfp.run.configs

/**
 * Calls [SoongTestRunConfigurationEditor.onModuleChanged] once the IDE is out of dumb mode
 * (the body run by the editor's `refreshWhenSmart`).
 */
internal class ModuleChangedNotifier(private val editor: SoongTestRunConfigurationEditor) {
    /**
     * This only delegates. It does no dumb-mode check of its own.
     */
    fun run() {
        editor.onModuleChanged()
    }
}
