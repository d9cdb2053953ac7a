package com.google.aiplugin.agents.tools.search

import kotlinx.serialization.Serializable

/**
 * Arguments for listing files in a directory.
 *
 * @property absolutePath Absolute path of the directory to list.
 */
@Serializable
data class ListFilesToolArgs(
  val absolutePath: String,
)
