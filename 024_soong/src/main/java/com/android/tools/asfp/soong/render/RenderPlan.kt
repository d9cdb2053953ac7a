package com.android.tools.asfp.soong.render

import com.android.tools.asfp.soong.graph.AndroidProjectType
import java.nio.file.Path

/**
 * Structured render input. Classpath/root jars are kept as candidate sets.
 */
data class RenderPlan(
    val module: String,
    val projectType: AndroidProjectType?,
    val namespace: String?,
    val rMode: RMode,
    val root: JarCandidates,
    val classpath: List<JarCandidates>,
    val resourceDirs: List<Path>,
    val aars: List<Path>,
    val resourcePackages: List<String>,
    val rClassJar: Path?,
    val usesCompose: Boolean,
    val sourceUnits: List<RenderSourceUnit> = emptyList(),
    val compileBootJars: List<Path> = emptyList(),
    val compileBootModules: List<BootJarCandidates> = emptyList(),
    val compileRJars: List<Path> = emptyList(),
    val resourceDirOwners: Map<Path, String> = emptyMap(),
    val resourceZips: List<Path> = emptyList(),
    val resourceZipOwners: Map<Path, String> = emptyMap(),
    val resourceOwnerOrder: List<String> = emptyList(),
    val upstreamSources: List<RenderUpstreamModule> = emptyList(),
)
