/*
 * Each library root pairs a path with an IntelliJ order root type that is fixed by its kind:
 * ClassRoot always reports CLASSES and SourceRoot always reports SOURCES.
 */
package com.android.tools.asfp.soong

import com.intellij.openapi.roots.OrderRootType
import java.nio.file.Path

interface SoongLibraryRoot {
  val path: Path
  val orderRootType: OrderRootType

  data class ClassRoot(override val path: Path) : SoongLibraryRoot {
    override val orderRootType: OrderRootType
      get() = OrderRootType.CLASSES
  }

  data class SourceRoot(override val path: Path) : SoongLibraryRoot {
    override val orderRootType: OrderRootType
      get() = OrderRootType.SOURCES
  }
}
