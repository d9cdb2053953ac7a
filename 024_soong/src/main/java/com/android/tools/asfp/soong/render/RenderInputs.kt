/*
 * Bundles read-only path lists, resource package names, goal names and one namespace string into a
 * single value object.
 */
package com.android.tools.asfp.soong.render

import java.nio.file.Path

/**
 * Only compileRClassJars has a default (empty); because required properties follow it, leaving it
 * out needs named arguments.
 */
data class RenderInputs(
  val classPath: List<Path>,
  val projectClassPath: List<Path>,
  val listClassPath: List<Path>,
  val resourceDirs: List<Path>,
  val namespace: String,
  val resourcePackages: List<String>,
  val rClassJars: List<Path>,
  val compileRClassJars: List<Path> = emptyList(),
  val goalsToBuild: List<String>,
  val stale: List<String>,
  val missingOptional: List<String>,
)
