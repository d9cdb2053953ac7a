package com.google.aiplugin.agents.tools.write

import kotlinx.serialization.Serializable

/** The arguments of a [DeleteFileTool] call: the file to delete. */
@Serializable
data class DeleteFileArgs(val absolutePath: String)
