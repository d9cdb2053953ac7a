package com.android.tools.asfp.soong.render

import java.nio.file.Path

/**
 * One Kotlin source compilation unit used by the renderer.
 *
 * @property module Name of the module this unit belongs to.
 * @property sources Source files of the unit.
 * @property generatedSources Generated source files of the unit.
 * @property kotlincFlags Flags passed to kotlinc.
 * @property javacFlags Flags passed to javac.
 * @property usesCompose True when the unit uses Compose.
 * @property compileRJar The compile-time `R.jar`, if any.
 * @property kotlinPluginJars Compiler-plugin jars.
 * @property kotlinPluginFallbacks Alternative plugin jars keyed by plugin jar path.
 */
data class RenderSourceUnit(
    val module: String,
    val sources: List<Path>,
    val generatedSources: List<Path> = emptyList(),
    val srcJars: List<Path> = emptyList(),
    val kotlincFlags: List<String> = emptyList(),
    val javacFlags: List<String> = emptyList(),
    val usesCompose: Boolean = false,
    val compileRJar: Path? = null,
    val friendModules: List<String> = emptyList(),
    val namespace: String? = null,
    val resourceDirs: List<Path> = emptyList(),
    val resourceZips: List<Path> = emptyList(),
    val jarjarRules: List<Path> = emptyList(),
    val kotlinPluginJars: List<Path> = emptyList(),
    val kotlinPluginFallbacks: Map<Path, List<Path>> = emptyMap()
)
