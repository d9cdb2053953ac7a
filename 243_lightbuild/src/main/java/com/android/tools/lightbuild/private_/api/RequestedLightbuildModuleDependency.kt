/*
 * Describes one requested dependency on another module, used for compile and runtime and not
 * exported unless set otherwise.
 */
package com.android.tools.lightbuild.private_.api

import com.android.tools.lightbuild.internal.api.util.LumePaths

/**
 * moduleName defaults to the reference extracted from refKey, or to refKey itself when extraction
 * yields null.
 */
data class RequestedLightbuildModuleDependency(
    val refKey: String,
    val moduleName: String = LumePaths.extractModuleReference(refKey) ?: refKey,
    val compile: Boolean = true,
    val runtime: Boolean = true,
    val exported: Boolean = false,
    val upstreamModel: ResolvedSourceSetDependencyModel? = null,
)
