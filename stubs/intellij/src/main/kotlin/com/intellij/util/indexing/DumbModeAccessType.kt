// Stand-in for the IntelliJ Platform's com.intellij.util.indexing.DumbModeAccessType: reading indexes while indexing.
// This host computes index data when asked, so it is always whole.
package com.intellij.util.indexing

enum class DumbModeAccessType {
  RELIABLE_DATA_ONLY,
  RAW_INDEX_DATA_ACCEPTABLE;

  fun <T> ignoreDumbMode(computable: () -> T): T = computable()
}
