package com.android.tools.asfp.project

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import java.nio.file.Path

/**
 * Represents the contents of the Cog workspace config file.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class CogWorkspace(
  val id: String,
  val alias: String,
  val mainRepo: Path,
)
