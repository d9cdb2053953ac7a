package com.android.tools.asfp.project

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import java.nio.file.Path

/**
 * Extra fields in the workspace file are ignored rather than failing parsing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class CogWorkspace(val id: String, val alias: String, val mainRepo: Path, val mtime: Long = 0) {
  /** The workspace's name, as the Cog service and the import wizard call its alias. */
  @get:JsonIgnore
  val name: String get() = alias
}
