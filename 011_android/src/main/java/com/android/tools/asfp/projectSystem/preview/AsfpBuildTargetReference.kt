/*
 * Wraps a module as a build target reference that only hands the module out while it is not
 * disposed.
 */
package com.android.tools.asfp.projectSystem.preview

import com.android.tools.idea.rendering.BuildTargetReference
import com.intellij.openapi.module.Module
import com.intellij.serviceContainer.AlreadyDisposedException

/** A build target reference to a module. */
data class AsfpBuildTargetReference(private val moduleRef: Module) : BuildTargetReference {
    /**
     * Throws AlreadyDisposedException rather than returning a disposed module.
     */
    override val module: Module
        get() = if (!moduleRef.isDisposed) moduleRef else throw AlreadyDisposedException("Already disposed: $moduleRef")

    /**
     * Returns null where the module getter would throw.
     */
    override val moduleIfNotDisposed: Module?
        get() = if (!moduleRef.isDisposed) moduleRef else null
}
