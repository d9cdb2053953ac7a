package com.google.aiplugin.rag.internal

/** What the code search tool returns to the model: the matching files' paths, best first. */
data class RagSearchToolResult(val files: List<String>)
