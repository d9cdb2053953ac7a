package com.android.studio.ml.npa.tools

import com.google.aiplugin.agents.tools.DeclarativeToolSet
import com.google.aiplugin.agents.tools.ToolContext

/** Notes the agents keep for one another (the project plan's summary, ...), by title. */
class MemoryTools(prefix: String) : DeclarativeToolSet(prefix) {
  private val notes = java.util.concurrent.ConcurrentHashMap<String, String>()

  /** Keeps [content] under [title]: replacing the note when [overwrite], else adding to it; [source] names who wrote it. */
  fun noteDown(context: ToolContext, title: String, content: String, overwrite: Boolean, source: String) {
    val note = "[$source] $content"
    notes.merge(title, note) { old, new -> if (overwrite) new else "$old\n$new" }
  }
}
