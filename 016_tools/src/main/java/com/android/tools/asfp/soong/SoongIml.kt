package com.android.tools.asfp.soong

import com.intellij.openapi.module.JavaModuleType
import java.nio.file.Path
import kotlinx.serialization.Serializable

/**
 * Represents the content of an iml file for a Soong project.
 */
@Serializable
data class SoongIml(
  val name: String,
  val type: String = JavaModuleType.getModuleType().id,
  val contentRoots: List<SoongContentRoot> = listOf(),
  val prebuilts: List<@Serializable(with = PathSerializer::class) Path> = listOf(),
  val dependencies: List<SoongDependency> = listOf(),
  val soongModules: Set<String> = setOf(),
  val soongModulesToBuild: Set<String> = setOf()
)
