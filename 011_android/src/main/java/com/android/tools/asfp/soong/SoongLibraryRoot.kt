@file:UseSerializers(PathSerializer::class)

package com.android.tools.asfp.soong

import com.intellij.openapi.roots.OrderRootType
import java.nio.file.Path
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.UseSerializers

/**
 * Project model for a library root.
 */
@Serializable
sealed interface SoongLibraryRoot {
  val path: Path
  val orderRootType: OrderRootType

  /**
   * Project model for a class root.
   */
  @Serializable
  @SerialName("class")
  data class ClassRoot(override val path: Path) : SoongLibraryRoot {
    /**
     * Getter without a backing field, so it is never serialized; on decoding, the "class" type
     * name alone restores it.
     */
    override val orderRootType: OrderRootType get() = OrderRootType.CLASSES
  }

  /**
   * Project model for a source root.
   */
  @Serializable
  @SerialName("source")
  data class SourceRoot(override val path: Path) : SoongLibraryRoot {
    /**
     * Likewise derived from the "source" type name rather than stored.
     */
    override val orderRootType: OrderRootType get() = OrderRootType.SOURCES
  }
}
