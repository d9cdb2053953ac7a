/*
 * Serializable find_files arguments holding the file-name or path fragment query.
 */
package com.google.aiplugin.agents.tools.search

import kotlinx.serialization.Serializable

@Serializable
data class FindFilesArgs(
    val query: String
)
