package com.android.studio.ml.transform

/** Finds which of [commands] a transform request starts with (`/title ...`), if any. */
class TransformSlashCommandParser(private val commands: List<TransformSlashCommand>) {
  fun parse(query: String): TransformSlashCommand? {
    val word = query.trimStart().takeIf { it.startsWith("/") }?.substring(1)?.substringBefore(' ') ?: return null
    return commands.firstOrNull { it.title == word }
  }
}
