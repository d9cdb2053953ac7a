package com.android.tools.lightbuild.internal.api.dsl

import kotlinx.serialization.Serializable

/**
 * `project.lightbuild.yaml`:
 * ```yaml
 * project:
 *   name: demo
 * lume:
 *   version: 1.0.0
 * modules: [app, lib]
 * repositories:
 *   central: https://repo.maven.apache.org/maven2/
 * build:
 *   jvmTarget: "17"
 *   kotlin: { version: 2.3.20 }
 * ```
 */
@Serializable
data class ProjectConfig(
  val project: ProjectInfo,
  val lume: LumeInfo? = null,
  val modules: List<String> = emptyList(),
  /** Repository name to URL; a relative path is a folder below the project root. */
  val repositories: Map<String, String> = emptyMap(),
  val build: BuildConfig? = null,
) {
  @Serializable data class ProjectInfo(val name: String)

  @Serializable data class LumeInfo(val version: String)

  @Serializable data class VersionInfo(val version: String? = null)

  @Serializable
  data class BuildConfig(
    val kotlin: VersionInfo? = null,
    val java: VersionInfo? = null,
    val jvmTarget: String? = null,
  )
}
