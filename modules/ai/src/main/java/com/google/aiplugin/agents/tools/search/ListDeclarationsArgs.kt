package com.google.aiplugin.agents.tools.search

import kotlinx.serialization.Serializable

/** The arguments of [ListDeclarationsInDirectoryTool]: the directory whose files are summarized. */
@Serializable
data class ListDeclarationsArgs(val absolutePath: String)
