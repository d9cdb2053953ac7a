package com.google.aiplugin.agents.tools.analyze

/** The critic's warnings for a file as it was at [modificationStamp]. */
data class FileAnalysisResult(val warnings: List<Warning>, val modificationStamp: Long)
