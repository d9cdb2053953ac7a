package com.android.tools.idea.projectsystem.lume

import com.android.tools.idea.rendering.BuildTargetReference
import com.intellij.openapi.module.Module

data class LumeBuildTargetReference(override val module: Module) : BuildTargetReference {
    /**
     * Checked once at construction, so later disposal is not reflected here.
     */
    override val moduleIfNotDisposed: Module? = if (!module.isDisposed) module else null
}
