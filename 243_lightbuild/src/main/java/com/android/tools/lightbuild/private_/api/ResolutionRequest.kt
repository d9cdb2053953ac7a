/*
 * Bundles one scope's requested external and module dependencies and derives coordinate lists from
 * the external ones, each computed lazily on first access and then reused.
 */
package com.android.tools.lightbuild.private_.api

data class ResolutionRequest(
    val scopeId: String,
    val externalDependencies: List<RequestedExternalDependency> = emptyList(),
    val moduleDependencies: List<RequestedLightbuildModuleDependency> = emptyList(),
) {
    /**
     * Keeps first-occurrence order and collapses repeated coordinates to one.
     */
    val compileCoordinates: List<String> by lazy {
        externalDependencies
            .filter { it.compile }
            .map { it.coordinate }
            .distinct()
    }

    val runtimeCoordinates: List<String> by lazy {
        externalDependencies
            .filter { it.runtime }
            .map { it.coordinate }
            .distinct()
    }

    /**
     * Compile coordinates come first, then runtime-only ones, e.g. compile [a, b] and runtime [b,
     * c] give [a, b, c].
     */
    val allExternalCoordinates: List<String> by lazy {
        (compileCoordinates + runtimeCoordinates).distinct()
    }
}
