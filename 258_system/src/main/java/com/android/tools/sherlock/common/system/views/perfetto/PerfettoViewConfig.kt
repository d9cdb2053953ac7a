package com.android.tools.sherlock.common.system.views.perfetto

/**
 * Holds the various configuration options for the Perfetto view, allowing for
 * customization of various features.
 *
 * @property showPinnedTracks when true, pinned tracks are shown.
 * @property showTopBar when true, the top bar is drawn at the top.
 * @property allowBookmarks when true, bookmarks are allowed.
 * @property showSelectionPanel when true, the selection panel is shown.
 * @property showFilterButton when true, the filter button is shown in the trace
 * component.
 * @property presetFilter Allows the caller to configure a filter on the trace.
 */
data class PerfettoViewConfig(
    val showPinnedTracks: Boolean = true,
    val showTopBar: Boolean = true,
    val allowBookmarks: Boolean = true,
    val showSelectionPanel: Boolean = true,
    val showFilterButton: Boolean = true,
    val presetFilter: String? = null,
)
