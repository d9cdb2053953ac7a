package com.google.aiplugin.agents.tools.search

/** One file found by [GrepFilesToolHandler]: its absolute [path] and the matching [text]. */
data class GrepToolResult(val path: String, val text: String)
