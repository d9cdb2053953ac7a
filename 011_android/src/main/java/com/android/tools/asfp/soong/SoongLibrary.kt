package com.android.tools.asfp.soong

import kotlinx.serialization.Serializable

/**
 * Project model for a library.
 */
@Serializable
data class SoongLibrary(
  val name: String,
  val roots: List<SoongLibraryRoot> = emptyList(),
)
