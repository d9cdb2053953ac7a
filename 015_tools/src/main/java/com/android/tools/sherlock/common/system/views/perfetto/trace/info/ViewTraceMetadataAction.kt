/*
 * Opens the trace metadata dialog from an action. It pulls the project, trace metadata and
 * timeline outliers info from the event's data context. update shows the action only when all
 * three are present. actionPerformed checks the same three again, so a missing one makes the
 * action do nothing.
 */
package com.android.tools.sherlock.common.system.views.perfetto.trace.info

import com.android.tools.sherlock.common.system.perfetto.PerfettoDataKeys
import com.android.tools.sherlock.common.system.perfetto.models.TraceMetadata
import com.android.tools.sherlock.common.system.perfetto.models.state.TimelineOutliersInfo
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAware

class ViewTraceMetadataAction : AnAction(), DumbAware {

    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project
        val traceMetadata = e.getData(PerfettoDataKeys.TRACE_METADATA)
        val outliersInfo = e.getData(PerfettoDataKeys.TIMELINE_OUTLIERS_INFO)
        if (project != null && traceMetadata != null && outliersInfo != null) {
            ViewTraceMetadataDialog(project, traceMetadata, outliersInfo).show()
        }
    }

    override fun update(e: AnActionEvent) {
        // The base update runs first, and the line below then overrides its visibility and enabled
        // state.
        super.update(e)

        val project = e.project
        val traceMetadata = e.getData(PerfettoDataKeys.TRACE_METADATA)
        val outliersInfo = e.getData(PerfettoDataKeys.TIMELINE_OUTLIERS_INFO)
        // Visibility and enablement share one condition, so the action is hidden rather than shown
        // greyed out.
        e.presentation.isEnabledAndVisible = project != null && traceMetadata != null && outliersInfo != null
    }

    /**
     * Declares that update runs on the UI thread.
     */
    override fun getActionUpdateThread() = ActionUpdateThread.EDT
}
