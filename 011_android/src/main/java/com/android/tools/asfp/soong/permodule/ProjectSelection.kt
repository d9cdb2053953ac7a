package com.android.tools.asfp.soong.permodule

import com.android.tools.asfp.config.AsfpProjectConfig
import java.nio.file.Path

/**
 * Which part of a module graph the user wants to open: included and excluded directories and
 * modules. Module names are notation-free (anything up to the last `:` is dropped).
 */
data class ProjectSelection(
  val includeDirs: List<Path> = emptyList(),
  val excludeDirs: List<Path> = emptyList(),
  val includeModules: Set<String> = emptySet(),
  val excludeModules: Set<String> = emptySet(),
) {
  /**
   * Module entries like `a:b:foo` become `foo`, so differently qualified entries collapse into one
   * set element; directories such as `x/./y/../z` normalize to `x/z`.
   */
  companion object {
    /** The selection from the user's config, with normalized directories and notation-free module names. */
    fun from(config: AsfpProjectConfig): ProjectSelection =
      ProjectSelection(
        includeDirs = config.directories.include.map { Path.of(it).normalize() },
        excludeDirs = config.directories.exclude.map { Path.of(it).normalize() },
        includeModules = config.modules.include.map { it.substringAfterLast(':') }.toSet(),
        excludeModules = config.modules.exclude.map { it.substringAfterLast(':') }.toSet(),
      )
  }
}
