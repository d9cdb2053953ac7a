/*
 * Holds a build root path with its imls and libs; the path is serialized through PathSerializer.
 */
package com.android.tools.asfp.soong

import java.nio.file.Path
import kotlinx.serialization.Serializable

@Serializable
data class SoongIdeaProject(
  @Serializable(with = PathSerializer::class) val androidBuildTop: Path,
  val imls: List<SoongIml>,
  val libs: List<SoongLibrary>,
)
