package com.android.studio.ml.bot.history

import com.intellij.openapi.diagnostic.Logger
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.Job

/**
 * Keeps a list of entries in the file [historyStore]: [readPersistedState] reads it back, and
 * [launchPersister] writes the list again whenever it changes.
 */
class HistoryPersister<T>(
  private val persisterName: String,
  private val serializer: (List<T>, BufferedOutputStream) -> Unit,
  private val deserializer: (BufferedInputStream) -> List<T>,
  private val historyStore: Path,
) {
  private val logger = Logger.getInstance(HistoryPersister::class.java)

  /** The stored entries; none when the file is missing or can't be read. */
  fun readPersistedState(): List<T> {
    if (!Files.isReadable(historyStore)) return emptyList()
    return try {
      BufferedInputStream(Files.newInputStream(historyStore)).use(deserializer)
    } catch (e: IOException) {
      logger.warn("$persisterName: could not read $historyStore", e)
      emptyList()
    }
  }

  /** Writes each later value of [state] to the file (the current one is what was read). */
  fun launchPersister(scope: CoroutineScope, state: StateFlow<List<T>>): Job {
    val initial = state.value
    return state.filter { it !== initial }.onEach(::write).flowOn(Dispatchers.IO).launchIn(scope)
  }

  @Synchronized
  private fun write(entries: List<T>) {
    try {
      Files.createDirectories(historyStore.parent)
      val temporary = Files.createTempFile(historyStore.parent, historyStore.fileName.toString(), ".tmp")
      try {
        BufferedOutputStream(Files.newOutputStream(temporary)).use { serializer(entries, it) }
        Files.move(temporary, historyStore, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
      } finally {
        Files.deleteIfExists(temporary)
      }
    } catch (e: IOException) {
      logger.warn("$persisterName: could not write $historyStore", e)
    }
  }
}
