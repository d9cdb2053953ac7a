package com.android.tools.idea.projectsystem.lume

import com.android.tools.idea.rendering.BuildTargetReference
import com.intellij.openapi.module.Module

data class LumeBuildTargetReference(override val module: Module) : BuildTargetReference {
    /**
     * Checked on each read, so a module disposed after construction gives null.
     */
    override val moduleIfNotDisposed: Module? get() = if (!module.isDisposed) module else null
}
