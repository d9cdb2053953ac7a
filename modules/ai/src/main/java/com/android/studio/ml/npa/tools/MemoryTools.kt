package com.android.studio.ml.npa.tools

import com.google.aiplugin.agents.tools.DeclarativeToolSet
import com.google.aiplugin.agents.tools.ToolContext
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive

/**
 * Notes the agents keep for one another (the project plan's summary, ...), by title; with [fallback], kept in that
 * JSON file (an object of the notes by title), so that they outlive the set.
 */
class MemoryTools(prefix: String, private val fallback: Path? = null) : DeclarativeToolSet(prefix) {
  private val notes = java.util.concurrent.ConcurrentHashMap<String, String>()

  /** The notes of the file [fallback]. */
  constructor(fallback: Path) : this("memory", fallback)

  init {
    fallback?.takeIf { Files.isRegularFile(it) }?.let { file ->
      runCatching { Json.parseToJsonElement(Files.readString(file)) as JsonObject }.getOrNull()
        ?.forEach { (title, value) -> notes[title] = value.jsonPrimitive.content }
    }
  }

  /** Keeps [content] under [title]: replacing the note when [overwrite], else adding to it; [source] names who wrote it. */
  fun noteDown(context: ToolContext, title: String, content: String, overwrite: Boolean, source: String) {
    val note = "[$source] $content"
    notes.merge(title, note) { old, new -> if (overwrite) new else "$old\n$new" }
    fallback?.let {
      Files.createDirectories(it.parent)
      Files.writeString(it, JsonObject(notes.mapValues { (_, v) -> JsonPrimitive(v) }).toString())
    }
  }

  /** The notes as the model reads them: one "title: note" each. */
  fun peekAsPrompt(): List<String> = notes.entries.sortedBy { it.key }.map { (title, note) -> "$title: $note" }
}
