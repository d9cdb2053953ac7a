package com.android.tools.lightbuild.internal.api.util

import java.io.File

/**
 * Paths and names of the build tool. The instance gives the tool's home folder; the companion turns
 * module and target names into paths.
 *
 * A module is named by its path below the project root with ':' between folders ("libs:common");
 * a dependency on a module is written with a leading ':' (":libs:common"), and anything else with
 * a ':' in it is an external "group:artifact[:version]" dependency. A target path is the module
 * path, ':' and the target's name ("libs:common:lib").
 */
class LumePaths {
  /** `lume.home`, else `$LUME_HOME`, else `~/.lume`. */
  val lumeHomePath: File =
    File(System.getProperty("lume.home") ?: System.getenv("LUME_HOME") ?: "${System.getProperty("user.home")}/.lume")

  companion object {
    private val PLATFORM_SUFFIXES = listOf("-jvm", "-android", "-desktop")

    /** "libs:common:lib" gives ("libs:common", "lib"); "app" gives ("", "app"). */
    fun parseTargetPath(targetPath: String): Pair<String, String> {
      val i = targetPath.lastIndexOf(':')
      return if (i < 0) "" to targetPath else targetPath.substring(0, i).removePrefix(":") to targetPath.substring(i + 1)
    }

    fun isModuleReference(id: String): Boolean = id.startsWith(":")

    fun isExternalDependency(id: String): Boolean = !isModuleReference(id) && id.contains(':')

    /** ":libs:common" gives "libs:common"; an external id gives null. */
    fun extractModuleReference(id: String): String? = if (isModuleReference(id)) id.removePrefix(":") else null

    fun formatModuleRefKey(id: String, moduleName: String): String = ":$moduleName"

    fun normalizeModuleName(id: String): String = id.trim().removePrefix(":")

    /** ":libs:common" or "libs:common" give "libs/common". */
    fun toFileSystemPath(moduleName: String): String = normalizeModuleName(moduleName).replace(':', '/')

    /** Modules sort before external dependencies, each group by name. */
    fun toDependencySortKey(id: String): String = (if (isModuleReference(id)) "0" else "1") + id

    /** "kotlinx-coroutines-core-jvm" matches "kotlinx-coroutines-core". */
    fun matchesArtifactIdIgnoringPlatformSuffix(artifactId: String, expected: String): Boolean =
      strip(artifactId) == strip(expected)

    private fun strip(artifactId: String) =
      PLATFORM_SUFFIXES.firstOrNull { artifactId.endsWith(it) }?.let { artifactId.removeSuffix(it) } ?: artifactId

    /** Keeps letters, digits, '.', '-' and '_'; anything else becomes '_'. */
    fun getSafeArtifactName(name: String): String = name.replace(Regex("[^A-Za-z0-9._-]"), "_")

    /** `<location>/<output>/<packaging>/<name>.<extension>`; empty parts are left out. */
    fun getOutputFilePath(location: String, outputName: String, packagingName: String, safeName: String, extension: String): String {
      val file = if (extension.isEmpty()) safeName else "$safeName.$extension"
      return listOf(location, outputName, packagingName, file).filter { it.isNotEmpty() }.joinToString("/")
    }

    /** `lightbuild/libs.catalog.yaml` when present, else `libs.catalog.yaml`, in the project root. */
    fun versionCatalogFile(projectDir: File): File =
      File(projectDir, "lightbuild/libs.catalog.yaml").takeIf { it.isFile } ?: File(projectDir, "libs.catalog.yaml")
  }
}
