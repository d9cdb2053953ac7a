/*
 * Declares the IntelliJ data keys under which trace metadata and the query engine are published
 * to, and looked up from, a data context. @JvmField exposes them as static fields for Java
 * callers.
 */
package com.android.tools.sherlock.common.system.perfetto

import androidx.compose.runtime.internal.StabilityInferred
import com.android.tools.sherlock.common.system.perfetto.models.TraceMetadata
import com.android.tools.sherlock.common.system.perfetto.query.QueryEngine
import com.intellij.openapi.actionSystem.DataKey

/**
 * Container of data keys for Perfetto-related data
 */
@StabilityInferred(parameters = 1)
object PerfettoDataKeys {
  @JvmField
  val TRACE_METADATA: DataKey<TraceMetadata> =
    DataKey.create("sherlock.perfetto.metadata")

  @JvmField
  val QUERY_ENGINE: DataKey<QueryEngine> =
    DataKey.create("sherlock.perfetto.query_engine")
}
