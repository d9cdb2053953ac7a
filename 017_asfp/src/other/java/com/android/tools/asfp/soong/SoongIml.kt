/*
 * Describes one module: its type defaults to IntelliJ's standard Java module id, while content
 * roots, prebuilts, dependencies and both Soong module sets default to empty.
 */
package com.android.tools.asfp.soong

import com.intellij.openapi.module.StdModuleTypes
import java.nio.file.Path

data class SoongIml(
  val name: String,
  val type: String = StdModuleTypes.JAVA.id,
  val contentRoots: List<SoongContentRoot> = emptyList(),
  val prebuilts: List<Path> = emptyList(),
  val dependencies: List<SoongDependency> = emptyList(),
  val soongModules: Set<String> = emptySet(),
  val soongModulesToBuild: Set<String> = emptySet(),
)
