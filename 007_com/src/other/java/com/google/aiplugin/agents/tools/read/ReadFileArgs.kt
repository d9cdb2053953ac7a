/*
 * Serializable arguments for the file-reading tool: one absolute path.
 */
package com.google.aiplugin.agents.tools.read

import kotlinx.serialization.Serializable

@Serializable data class ReadFileArgs(val absolutePath: String)
