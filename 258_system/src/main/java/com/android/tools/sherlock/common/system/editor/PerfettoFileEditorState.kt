package com.android.tools.sherlock.common.system.editor

import com.intellij.openapi.fileEditor.FileEditorState
import com.intellij.openapi.fileEditor.FileEditorStateLevel

/**
 * Represents the serializable state of a [PerfettoFileEditor].
 *
 * This state is managed by the [PerfettoEditorStateManager] and is used to save and restore
 * the editor's UI and data state (e.g., scroll position, zoom, bookmarks). It implements
 * [FileEditorState] to conform to the IDE's state management interface, but its
 * persistence is delegated to the state manager.
 */
class PerfettoFileEditorState : FileEditorState {
    /**
     * This stays empty until it is captured from a loaded trace.
     */
    var traceUuid: String = ""

    // Store zoom time
    var visibleStartNs: Long = -1
    /**
     * Both bounds stay -1 until a visible range is captured.
     */
    var visibleEndNs: Long = -1

    var scrollOffset: Double = 0.0

    // Store tracks pinned by the user
    var pinnedPanelIds: MutableList<String> = mutableListOf()

    /**
     * This is true only for states captured from the editor UI.
     */
    var isInitialized: Boolean = false

    // Store bookmarks (ns, isStarred)
    var bookmarks: MutableMap<Long, Boolean> = mutableMapOf()

    // Store the path of the trace editor
    var filePath: String = ""

    // Store whether vsync highlights are shown
    var showVsyncHighlights: Boolean = true

    /**
     * Any two Perfetto editor states can be merged.
     */
    override fun canBeMergedWith(otherState: FileEditorState, level: FileEditorStateLevel): Boolean {
        // Merging ignores the file path and the level: any two states of this type qualify.
        return otherState is PerfettoFileEditorState
    }
}
