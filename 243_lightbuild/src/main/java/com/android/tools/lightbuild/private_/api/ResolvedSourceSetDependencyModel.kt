/*
 * Holds a source set's dependency references and definitions and derives filtered reference lists
 * and a version lookup from them, each computed lazily on first access. localDefinitions defaults
 * to the full definitions map and upstreamDefinitions to empty.
 */
package com.android.tools.lightbuild.private_.api

import org.melrator.core.dependencies.model.MavenCoordinate

data class ResolvedSourceSetDependencyModel(
    val name: String,
    val references: List<DependencyRef>,
    val definitions: Map<String, DependencyDef>,
    val localDefinitions: Map<String, DependencyDef> = definitions,
    val upstreamDefinitions: Map<String, DependencyDef> = emptyMap(),
) {
    val scopeId: String
        get() = name

    // Maps "group:artifact" to the resolved version, skipping unresolved definitions.
    val resolvedVersionMap: Map<String, String> by lazy {
        // Definitions that share group and artifact map to one key, and toMap keeps the version of
        // the last one.
        definitions.values
            .mapNotNull { definition ->
                val resolvedVersion = definition.resolvedVersion
                    ?: return@mapNotNull null
                val coordinate = MavenCoordinate.parse(definition.id)
                "${coordinate.groupId}:${coordinate.artifactId}" to resolvedVersion
            }
            .toMap()
    }

    val compileReferences: List<DependencyRef> by lazy {
        references.filter { it.compile }
    }

    val runtimeReferences: List<DependencyRef> by lazy {
        references.filter { it.runtime }
    }

    /**
     * The module and external filters are independent, so a reference with both module and id set
     * appears in both lists.
     */
    val moduleReferences: List<DependencyRef> by lazy {
        references.filter { it.module != null }
    }

    val externalReferences: List<DependencyRef> by lazy {
        references.filter { it.id != null }
    }
}
