package com.android.tools.asfp.soong

import java.nio.file.Path
import kotlin.io.path.extension
import kotlin.io.path.name

/**
 * A simple data class for relevant parts of a build.ninja soong_java entry
 */
data class JavaModuleRecord(
  val path: Path?,
  val dependencies: Set<String>,
  val srcs: Set<Path>,
  val srcJars: Set<Path>,
  val jars: Set<Path>,
  val jarjarRules: Set<Path>,
  val staticLibs: Set<String>,
  val libs: Set<String>,
  val assetDirs: Set<Path>,
  val resourceDirs: Set<Path>
) {

  // Subsets of jars filtered by type

  val rJars: Set<Path>
    get() = jars.filter { it.extension == "jar" && it.name == "R.jar" }.toSet()
  /**
   * Together with rJars, this splits the .jar entries into R.jar and everything else. Both sets
   * are rebuilt on every access.
   */
  val classJars: Set<Path>
    get() = jars.filter { it.extension == "jar" && it.name != "R.jar" }.toSet()
  /**
   * Only the extension is checked, so an .aar named R.aar is included here.
   */
  val aars: Set<Path>
    get() = jars.filter { it.extension == "aar" }.toSet()
}
