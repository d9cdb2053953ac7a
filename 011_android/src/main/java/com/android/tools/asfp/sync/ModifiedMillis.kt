package com.android.tools.asfp.sync

import com.android.tools.asfp.soong.graph.GraphInputs
import com.android.tools.asfp.soong.lastModifiedMillisOrNull

/**
 * Last-modified time of the graph's jdeps file, or null if it is unavailable.
 */
private fun modifiedMillis(inputs: GraphInputs): Long? {
  // Only the jdeps file's timestamp is consulted; other graph inputs are ignored.
  return lastModifiedMillisOrNull(inputs.jdeps)
}
