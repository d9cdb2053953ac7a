package com.android.tools.asfp.soong

import java.nio.file.Path

/**
 * Can compute a module's source roots based on the information present in Soong's
 * augmented module info.
 */
interface SourceRootsProvider<T : AugmentedModuleInfo>  {
  /**
   * Returns the source roots for one module; pathsToExclude defaults to none.
   */
  fun sourceRootsOf(
    moduleInfo: T,
    pathsToExclude: Set<Path> = setOf(),
  ): List<SoongSourceRoot>

  val androidBuildTop: Path
}
