package com.android.tools.asfp.sync

import com.google.common.annotations.VisibleForTesting
import com.intellij.openapi.diagnostic.Logger

const val LUNCH_CMD = "lunch %s"
const val ENVSETUP_CMD = "source build/envsetup.sh"
const val M_CMD_BUFFER_LEN = 10000

/**
 * Splits [modules] into chunks whose joined length (one separator per module) stays within [maxLen]
 * and which hold at most [maxNumModules] modules each.
 */
@VisibleForTesting
fun splitModulesIntoChunks(
  modules: Set<String>,
  maxLen: Int,
  maxNumModules: Int = M_CMD_BUFFER_LEN / 10,
): List<Set<String>> {
  // Strict < leaves room for the separator, so any single module fits a fresh chunk and an empty
  // chunk is never flushed.
  require(modules.isNotEmpty() && modules.all { it.length < maxLen })

  val moduleChunks = mutableListOf<Set<String>>()
  val currentChunk = mutableListOf<String>()
  var currentLen = 0

  for (module in modules) {
    // Example: with maxLen 10, "abcd" and "efgh" cost 5 each and fill 10 exactly; a third module
    // starts a new chunk.
    if (currentLen + module.length + 1 > maxLen || currentChunk.size == maxNumModules) {
      moduleChunks.add(currentChunk.toSet())
      currentChunk.clear()
      currentLen = 0
    }
    currentChunk.add(module)
    currentLen += module.length + 1
  }
  moduleChunks.add(currentChunk.toSet())

  return moduleChunks
}

private val LOG
  get() = Logger.getInstance(SoongSyncTask::class.java)
