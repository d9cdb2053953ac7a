package com.android.tools.asfp.project

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import java.nio.file.Path

/**
 * Extra fields in the workspace file are ignored rather than failing parsing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class CogWorkspace(val id: String, val alias: String, val mainRepo: Path)
