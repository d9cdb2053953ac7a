package com.android.tools.asfp.soong

import java.nio.file.Path
import kotlin.io.path.extension
import kotlin.io.path.name

/** A java module record created by Soong in jdeps.json */
data class JavaModuleRecord(
  val moduleType: String?,
  val path: Path?,
  val dependencies: Set<String>,
  val srcs: Set<Path>,
  val srcJars: Set<Path>,
  val jars: Set<Path>,
  val jarjarRules: Set<Path>,
  val staticLibs: Set<String>,
  val libs: Set<String>,
  val assetDirs: Set<Path>,
  val resourceDirs: Set<Path>,
) {
  /** Jars with name R.jar */
  val rJars: Set<Path>
    get() = jars.filter { it.extension == "jar" && it.name == "R.jar" }.toSet()

  /** Jars with names that are not R.jar */
  val classJars: Set<Path>
    get() = jars.filter { it.extension == "jar" && it.name != "R.jar" }.toSet()

  /** Aars are included in "jars" in jdeps.json */
  val aars: Set<Path>
    get() = jars.filter { it.extension == "aar" }.toSet()
}
