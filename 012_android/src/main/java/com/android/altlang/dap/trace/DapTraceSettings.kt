/*
 * Holds application-wide settings for the DAP Trace tool window and persists them into an XML
 * storage file. The platform calls getState to snapshot the live mutable fields into a new State,
 * and calls loadState to copy a stored State back. loadState replaces an out-of-range column width
 * or splitter proportion with its default. getInstance looks up the single application-level
 * instance.
 */
package com.android.altlang.dap.trace

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.Storage

// Persisted settings for the DAP Trace tool window.
@com.intellij.openapi.components.State(name = "DapTraceSettings", storages = [Storage("dap.trace.settings.xml")])
@Service(Service.Level.APP)
class DapTraceSettings : PersistentStateComponent<DapTraceSettings.State> {
    /**
     * The serialized shape, whose fields mirror the live vars with the same defaults, so a fresh
     * service and an empty State agree.
     */
    data class State(
        var filter: String = "",
        var logToIdea: Boolean = false,
        var timeColumnWidth: Int = DEFAULT_TIME_COLUMN_WIDTH,
        var splitterProportion: Float = DEFAULT_SPLITTER_PROPORTION,
        var autoScroll: Boolean = true
    )

    var filter: String = ""
    var logToIdea: Boolean = false
    var timeColumnWidth: Int = DEFAULT_TIME_COLUMN_WIDTH
    var splitterProportion: Float = DEFAULT_SPLITTER_PROPORTION
    var autoScroll: Boolean = true

    override fun getState(): State =
        State(
            filter = filter,
            logToIdea = logToIdea,
            timeColumnWidth = timeColumnWidth,
            splitterProportion = splitterProportion,
            autoScroll = autoScroll
        )

    override fun loadState(state: State) {
        filter = state.filter
        logToIdea = state.logToIdea
        // For example, a stored width of 30 fails the check, so takeIf yields null and 125 is
        // used; 50 itself is kept.
        timeColumnWidth = state.timeColumnWidth.takeIf { it >= MIN_TIME_COLUMN_WIDTH }
            ?: DEFAULT_TIME_COLUMN_WIDTH
        // The range is inclusive, so 0.95 is kept, while 0.97 or NaN falls back to 0.6.
        splitterProportion = state.splitterProportion.takeIf { it in SPLITTER_RANGE }
            ?: DEFAULT_SPLITTER_PROPORTION
        autoScroll = state.autoScroll
    }

    companion object {
        // Default pixel width of the Time column.
        const val DEFAULT_TIME_COLUMN_WIDTH = 125
        // Smallest persisted width accepted; anything below falls back to the default.
        const val MIN_TIME_COLUMN_WIDTH = 50
        // Default splitter proportion.
        const val DEFAULT_SPLITTER_PROPORTION = 0.6f
        // Range of valid splitter proportions (guards corrupt persisted state).
        val SPLITTER_RANGE = 0.05f..0.95f

        fun getInstance(): DapTraceSettings {
            val clazz = DapTraceSettings::class.java
            // Throws instead of returning null, so callers always get a non-null instance; the
            // message carries the classloader and client for diagnosis.
            return ApplicationManager.getApplication().getService(clazz)
                ?: throw RuntimeException(
                    "Cannot find service ${clazz.name} (classloader=${clazz.classLoader}, client=${ClientId.currentOrNull})"
                )
        }
    }
}
