/*
 * Declares four typed data keys under the "sherlock.perfetto." prefix. They share trace metadata,
 * timeline outlier info, the query engine and the Perfetto file editor through the IntelliJ data
 * context.
 */
package com.android.tools.sherlock.common.system.perfetto

import androidx.compose.runtime.internal.StabilityInferred
import com.android.tools.sherlock.common.system.editor.PerfettoFileEditor
import com.android.tools.sherlock.common.system.perfetto.models.TraceMetadata
import com.android.tools.sherlock.common.system.perfetto.models.state.TimelineOutliersInfo
import com.android.tools.sherlock.common.system.perfetto.query.QueryEngine
import com.intellij.openapi.actionSystem.DataKey

@StabilityInferred(parameters = 1)
internal object PerfettoDataKeys {
    @JvmField
    val TRACE_METADATA = DataKey.create<TraceMetadata>("sherlock.perfetto.metadata")
    @JvmField
    val TIMELINE_OUTLIERS_INFO = DataKey.create<TimelineOutliersInfo>("sherlock.perfetto.timeline_outliers_info")
    @JvmField
    val QUERY_ENGINE = DataKey.create<QueryEngine>("sherlock.perfetto.query_engine")
    @JvmField
    val FILE_EDITOR = DataKey.create<PerfettoFileEditor>("sherlock.perfetto.file_editor")
}
