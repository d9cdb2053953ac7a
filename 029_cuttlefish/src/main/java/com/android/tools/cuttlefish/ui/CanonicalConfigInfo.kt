package com.android.tools.cuttlefish.ui

import java.io.File

/**
 * Metadata about a canonical Cuttlefish configuration.
 */
data class CanonicalConfigInfo(
  val displayName: String,
  val configFile: File
)
