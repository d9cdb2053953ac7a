/*
 * Models a library root path as either sources or compiled classes, and each variant fixes its
 * IntelliJ OrderRootType.
 */
package com.android.tools.asfp.soong

import com.intellij.openapi.roots.OrderRootType
import java.nio.file.Path

sealed interface SoongLibraryRoot {
  val path: Path

  /**
   * Computed by each variant's getter rather than stored, so it never varies per instance.
   */
  val orderRootType: OrderRootType

  data class SourceRoot(override val path: Path) : SoongLibraryRoot {
    override val orderRootType: OrderRootType
      get() = OrderRootType.SOURCES
  }

  data class ClassRoot(override val path: Path) : SoongLibraryRoot {
    override val orderRootType: OrderRootType
      get() = OrderRootType.CLASSES
  }
}
