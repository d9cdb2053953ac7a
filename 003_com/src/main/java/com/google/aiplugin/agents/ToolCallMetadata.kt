package com.google.aiplugin.agents

/** What was recorded with a past tool call, for restoring its handler: the diff of the file it edited. */
data class ToolCallMetadata(val fileEditDiff: String? = null)
