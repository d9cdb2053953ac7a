/*
 * Builds an agent's memory prompt by reading each named file under the root session storage
 * directory through MemoryTools and joining every returned entry with newlines.
 */
package com.android.studio.ml.npa

import androidx.compose.runtime.internal.StabilityInferred
import com.android.studio.ml.npa.tools.MemoryTools
import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.MemoryProvider

/** This class is tied to memory files stored in the session directory root. */
@StabilityInferred(parameters = 0)
class DefaultGlobalMemoryProvider(vararg fileNames: String) : MemoryProvider {
  private val fileNameList = fileNames.toList()

  override fun getMemoryPrompt(context: InvocationContext): String {
    // Entries keep the constructor's file order; with no file names the result is an empty string.
    return fileNameList
      .flatMap { fileName ->
        MemoryTools(fallback = context.rootSessionStorage.root.resolve(fileName)).peekAsPrompt()
      }
      .joinToString("\n")
  }

  companion object {
    const val GLOBAL_MEMORY_FILENAME = "memory.json"
  }
}
