package com.android.altlang.rust.analyzer

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.util.getApplication

/**
 * Launch contract for a rust-analyzer hosting surface: tells whether it
 * applies to a project and reports the project's launch state.
 */
interface RustAnalyzerHost {
    fun appliesTo(project: Project): Boolean

    fun state(project: Project, emitWarnings: Boolean): RustAnalyzerHostState

    companion object {
        val EP_NAME: ExtensionPointName<RustAnalyzerHost> =
            ExtensionPointName.create("com.android.altlang.rust.analyzer.host")

        /**
         * Returns the first registered host that applies to [project], or null
         * when the application, the extension point or a matching host is absent.
         */
        fun forProject(project: Project): RustAnalyzerHost? {
            // Any failure to reach the application's extension area is treated as having no host,
            // instead of propagating.
            val area = runCatching { getApplication().extensionArea }.getOrNull() ?: return null
            if (!area.hasExtensionPoint(EP_NAME)) return null
            // Hosts are checked in registration order, and the first that applies wins. Later
            // applicable hosts are ignored.
            return EP_NAME.extensionList.firstOrNull { it.appliesTo(project) }
        }
    }
}
